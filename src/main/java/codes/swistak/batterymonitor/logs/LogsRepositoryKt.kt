/*
 * Reads the chart gap threshold, stored as a string preference, and converts it with
 * chartGapThresholdMillis.
 */
@file:JvmName("LogsRepositoryKt")

package codes.swistak.batterymonitor.logs

import android.content.Context

fun readChartGapThresholdMillis(context: Context): Long? {
    val timeout = context.getSharedPreferences(
        "codes.swistak.batterymonitor_preferences",
        Context.MODE_PRIVATE
    ).getString("chart_gap_threshold_minutes", null)
    // A missing preference passes null on to the converter.
    return chartGapThresholdMillis(timeout)
}
