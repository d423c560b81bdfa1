/*
 * Bundles a detailed chart's range, viewport, metric, points, events, value bounds and raw flag.
 */
package codes.swistak.batterymonitor.logs

internal data class DetailedHistoryChartModel(
    val range: HistoryRangeState,
    val viewport: HistoryRangeState,
    val metric: HistoryMetric,
    val count: Long,
    val points: List<HistoryPoint>,
    val events: List<DetailedHistoryEvent>,
    val min: Double?,
    val max: Double?,
    val raw: Boolean
)
