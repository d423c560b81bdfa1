/*
 * Reads the chart gap threshold, stored as a string preference, and converts it with
 * chartGapThresholdMillis.
 */
package codes.swistak.batterymonitor.logs;

import android.content.Context;

public abstract class LogsRepositoryKt {
    public static final Long readChartGapThresholdMillis(Context context) {
        String timeout = context.getSharedPreferences(
                "codes.swistak.batterymonitor_preferences",
                Context.MODE_PRIVATE
        ).getString("chart_gap_threshold_minutes", null);
        // A missing preference passes null on to the converter.
        return HistoryModelKt.chartGapThresholdMillis(timeout);
    }
}
