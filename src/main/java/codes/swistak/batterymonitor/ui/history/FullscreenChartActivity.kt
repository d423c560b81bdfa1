/*
 * Turns a raw metric name and time bounds into a FullscreenChartRequest, or returns null when
 * either is invalid.
 */
package codes.swistak.batterymonitor.ui.history

import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryRangeState

internal fun fullscreenChartRequest(metricName: String?, startTime: Long, endTime: Long): FullscreenChartRequest? {
    // A null or unknown metric name yields no request.
    val metric = HistoryMetric.entries.firstOrNull { it.name == metricName } ?: return null
    // Requires 0 <= startTime < endTime; for example 5 to 5 is rejected as an empty range.
    if (startTime !in 0..<endTime) return null
    return FullscreenChartRequest(metric, HistoryRangeState(startTime, endTime))
}
