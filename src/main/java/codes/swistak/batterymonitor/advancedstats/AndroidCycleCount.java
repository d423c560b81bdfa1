/*
 * Reads the battery cycle count from a battery status Intent and returns it as a Long, or null
 * when the count is unknown; read handles the platform level and the Intent, and value$app decides
 * whether the raw number counts.
 */
package codes.swistak.batterymonitor.advancedstats;

import android.content.Intent;
import android.os.Build;

public final class AndroidCycleCount {

    public static final AndroidCycleCount INSTANCE = new AndroidCycleCount();

    public final Long read(Intent batteryIntent) {
        // Below SDK 34 the Intent is never looked at and null is returned.
        if (Build.VERSION.SDK_INT < 34) {
            return null;
        }
        return value$app(
                batteryIntent != null && batteryIntent.hasExtra("android.os.extra.CYCLE_COUNT"),
                batteryIntent != null ? batteryIntent.getIntExtra("android.os.extra.CYCLE_COUNT", -1) : -1
        );
    }

    public final Long value$app(boolean hasExtra, int rawCount) {
        Integer count = rawCount;
        int c = count.intValue();
        // A missing extra, or a negative count including the -1 default, gives null; hasExtra true
        // with rawCount 0 gives 0L.
        if (!hasExtra || c < 0) {
            count = null;
        }
        if (count != null) {
            return (long) count.intValue();
        }
        return null;
    }
}
