/*
 * Immutable value naming a navigation section by an owner, an integer label and a group, with
 * equality, hashing and text form built over all three fields.
 */
package codes.swistak.batterymonitor.ui.navigation;

public final class SectionDestination {
    public final int label;
    public final SectionOwner owner;

    public SectionDestination(SectionOwner owner, int label, SectionGroup group) {
        this.owner = owner;
        this.label = label;
        this.group = group;
    }

    public final SectionGroup getGroup() {
        return this.group;
    }

    public final int getLabel() {
        return this.label;
    }

    public final SectionOwner getOwner() {
        return this.owner;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SectionDestination)) {
            return false;
        }
        SectionDestination sectionDestination = (SectionDestination) obj;
        // owner and group are compared by reference, so two destinations are equal only when they
        // share the very same owner and group objects and the same label.
        return this.owner == sectionDestination.owner && this.label == sectionDestination.label && this.group == sectionDestination.group;
    }

    public int hashCode() {
        // Calls hashCode on owner and group, so both must be non-null before the object is hashed,
        // for example when used as a map key.
        return (((this.owner.hashCode() * 31) + Integer.hashCode(this.label)) * 31) + this.group.hashCode();
    }

    public String toString() {
        return "SectionDestination(owner=" + this.owner + ", label=" + this.label + ", group=" + this.group + ")";
    }

    public final SectionGroup group;
}
