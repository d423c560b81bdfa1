/*
 * Carries the metric and exact time range that the fullscreen chart should open with.
 */
package codes.swistak.batterymonitor.ui.history

import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryRangeState

internal data class FullscreenChartRequest(
    val metric: HistoryMetric,
    val range: HistoryRangeState
)
