/*
 * Picks whichever of two measurement times has the smaller elapsed-millis value. It returns null
 * when either side or its elapsed value is missing, or when the two cannot be compared.
 */
package codes.swistak.batterymonitor.monitoring;

public abstract class BatteryMeasurementTimeKt {
    public static final BatteryMeasurementTime oldestMeasurementTime(
        BatteryMeasurementTime left,
        BatteryMeasurementTime right
    ) {
        Long elapsedMillis = null;
        BatteryMeasurementTime oldest;
        Long leftElapsed = left == null ? null : left.getElapsedMillis();
        if (leftElapsed == null) {
            return null;
        }
        long leftElapsed2 = leftElapsed.longValue();
        if (right != null) {
            elapsedMillis = right.getElapsedMillis();
        }
        if (elapsedMillis == null) {
            return null;
        }
        long rightElapsed = elapsedMillis.longValue();
        // Both wall-clock values must be positive and both elapsed values must be non-negative
        // before a comparison is made.
        boolean timesComparable = left.getWallMillis() > 0 && right.getWallMillis() > 0 && leftElapsed2 >= 0 && rightElapsed >= 0;
        if (!timesComparable) {
            return null;
        }
        // A tie goes to left. For example, left elapsed 100 and right elapsed 200 returns left.
        if (leftElapsed2 <= rightElapsed) {
            oldest = left;
        } else {
            oldest = right;
        }
        return oldest;
    }
}
