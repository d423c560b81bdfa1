/*
 * Immutable value holding a revision number and whether the change touches the displayed range,
 * with equality, hashing and text form built from both fields.
 */
package codes.swistak.batterymonitor.logs;

public final class HistoryChanges {
    public final long revision;
    public final boolean affectsRange;

    public HistoryChanges(long revision, boolean affectsRange) {
        this.revision = revision;
        this.affectsRange = affectsRange;
    }

    public final boolean getAffectsRange() {
        return affectsRange;
    }

    public final long getRevision() {
        return revision;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof HistoryChanges)) {
            return false;
        } else {
            HistoryChanges changes = (HistoryChanges)other;
            // Two instances are equal only when both the revision and the flag match.
            if (this.revision != changes.revision) {
                return false;
            } else {
                return this.affectsRange == changes.affectsRange;
            }
        }
    }

    public int hashCode() {
        // Combines both fields so instances that differ in either one usually hash differently.
        return Long.hashCode(this.revision) * 31 + Boolean.hashCode(this.affectsRange);
    }

    public String toString() {
        return "HistoryChanges(revision=" + this.revision + ", affectsRange=" + this.affectsRange + ")";
    }
}
