/*
 * Groups a range, a total count, per-metric series and events for one chart.
 */
package codes.swistak.batterymonitor.logs

internal data class HistoryChartModel(
    val range: HistoryRangeState,
    val count: Long,
    val series: Map<HistoryMetric, HistorySeries>,
    val events: List<HistoryEvent>
)
