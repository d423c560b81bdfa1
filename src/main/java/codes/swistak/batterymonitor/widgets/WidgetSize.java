/*
 * An immutable widget size in dp with value equality: two sizes are equal exactly when both width
 * and height match. Equal sizes hash alike, so they can be compared directly or used as keys.
 */
package codes.swistak.batterymonitor.widgets;

public final class WidgetSize {
    public final int widthDp;
    public final int heightDp;

    public WidgetSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public final int getWidthDp() {
        return this.widthDp;
    }

    public final int getHeightDp() {
        return this.heightDp;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof WidgetSize)) return false;

        WidgetSize otherSize = (WidgetSize) other;
        if (this.widthDp != otherSize.widthDp) return false;
        return this.heightDp == otherSize.heightDp;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(this.widthDp);
        // For example, 100 by 40 hashes to 31 * 100 + 40 = 3140.
        result = 31 * result + Integer.hashCode(this.heightDp);
        return result;
    }

    @Override
    public String toString() {
        return "WidgetSize(widthDp=" + this.widthDp + ", heightDp=" + this.heightDp + ")";
    }

    public static final int $stable = 0;
}
