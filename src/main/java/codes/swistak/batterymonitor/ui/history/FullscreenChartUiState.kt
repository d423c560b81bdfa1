/*
 * Holds the immutable state of a fullscreen history chart: loaded range and visible viewport, a
 * main metric with an optional comparison, per-metric charts and bounds, display options, and
 * selection and loading flags. withMetric and withComparison return copies that keep the two
 * metrics distinct and drop a selected metric that is no longer shown.
 */
package codes.swistak.batterymonitor.ui.history

import codes.swistak.batterymonitor.logs.DetailedHistoryBounds
import codes.swistak.batterymonitor.logs.DetailedHistoryChartModel
import codes.swistak.batterymonitor.logs.HistoryKey
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryRangeState
import codes.swistak.batterymonitor.logs.HistoryRecord

internal data class FullscreenChartUiState(
    val range: HistoryRangeState,
    val rangeLabel: String,
    val metric: HistoryMetric,
    val comparison: HistoryMetric? = null,
    val viewport: HistoryRangeState = range,
    val scaleMode: ChartScaleMode = ChartScaleMode.AUTOMATIC,
    val selectedKey: HistoryKey? = null,
    val charts: Map<HistoryMetric, DetailedHistoryChartModel> = emptyMap(),
    val boundsByMetric: Map<HistoryMetric, DetailedHistoryBounds?> = emptyMap(),
    val style: ChartDrawingStyle = ChartDrawingStyle.CONNECTED,
    val valueScale: ChartValueScale = ChartValueScale.LINEAR,
    val selectedRecord: HistoryRecord? = null,
    val loading: Boolean = false,
    val error: Boolean = false,
    val viewportCommand: Long = 0,
    val selectedMetric: HistoryMetric? = null,
) {
    /**
     * Main metric first, then the comparison; a null comparison yields a one-item list.
     */
    val metrics: List<HistoryMetric> get() = listOfNotNull(metric, comparison)

    fun withMetric(metric: HistoryMetric): FullscreenChartUiState {
        // Picking the current comparison as the main metric swaps the two.
        val nextComparison = if (metric == comparison) this.metric else comparison
        return copy(
            metric = metric,
            comparison = nextComparison,
            selectedMetric = selectedMetric.takeIf { it == metric || it == nextComparison },
        )
    }

    fun withComparison(metric: HistoryMetric?): FullscreenChartUiState {
        // Asking to compare the main metric with itself changes nothing, while null removes the
        // comparison.
        if (metric == this.metric) return this
        return copy(
            comparison = metric,
            selectedMetric = selectedMetric.takeIf { it == this.metric || it == metric },
        )
    }
}
