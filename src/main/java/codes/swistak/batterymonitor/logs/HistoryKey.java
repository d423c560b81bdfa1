/*
 * Immutable key made of a record time and id. DetailedHistoryReducer sorts by time then id and
 * drops duplicate points by this key, so equality and hashing depend on both fields.
 */
package codes.swistak.batterymonitor.logs;

public final class HistoryKey implements Comparable<HistoryKey> {
    public final long time;
    public final long id;
    public static final int $stable = 0;

    public HistoryKey(long time, long id) {
        this.time = time;
        this.id = id;
    }

    public final long getId() {
        return this.id;
    }

    public final long getTime() {
        return this.time;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof HistoryKey)) {
            return false;
        } else {
            HistoryKey key = (HistoryKey)other;
            if (this.time != key.time) {
                return false;
            } else {
                return this.id == key.id;
            }
        }
    }

    public int hashCode() {
        // Matches equals: both time and id feed the hash.
        return Long.hashCode(this.time) * 31 + Long.hashCode(this.id);
    }

    // Orders by time, then by id, the order history rows are read in.
    @Override
    public int compareTo(HistoryKey other) {
        int byTime = Long.compare(this.time, other.time);
        return byTime != 0 ? byTime : Long.compare(this.id, other.id);
    }

    public String toString() {
        return "HistoryKey(time=" + this.time + ", id=" + this.id + ")";
    }
}
