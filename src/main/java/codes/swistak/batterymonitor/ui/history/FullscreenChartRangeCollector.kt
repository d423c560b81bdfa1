/*
 * Checks the chart's native viewport each time the flow emits and reports it when it has moved
 * beyond a small tolerance from the known viewport. The triple's contents are never read; an
 * emission only triggers the check. currentNativeViewport returns null in cases such as an unready
 * viewport, and the check is then skipped. appliedCoordinates supplies the time axis, and
 * appliedCommand supplies the command id passed to reportViewport along with the chart width.
 */
package codes.swistak.batterymonitor.ui.history

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import codes.swistak.batterymonitor.logs.DetailedHistoryTimeAxis
import codes.swistak.batterymonitor.logs.HistoryRangeState

import com.github.mikephil.charting.charts.LineChart

import kotlin.math.abs
import kotlin.math.ulp

import kotlinx.coroutines.flow.FlowCollector

internal class FullscreenChartRangeCollector(
    private val viewportReady: MutableState<Boolean>,
    private val currentCommand: State<Long>,
    private val appliedCommand: MutableLongState,
    private val viewportRevision: MutableIntState,
    private val appliedRevision: MutableIntState,
    private val chartView: MutableState<LineChart?>,
    private val appliedCoordinates: MutableState<HistoryRangeState?>,
    private val currentRange: State<HistoryRangeState>,
    private val currentViewport: State<HistoryRangeState>,
    private val reportViewport: State<(HistoryRangeState, Int, Long) -> Unit>,
    private val chartWidth: MutableIntState
) : FlowCollector<Triple<*, *, *>> {
    override suspend fun emit(value: Triple<*, *, *>) {
        val range = currentNativeViewport(
            viewportReady,
            currentCommand,
            appliedCommand,
            viewportRevision,
            appliedRevision,
            chartView,
            appliedCoordinates,
            currentRange
        ) ?: return
        // Without applied coordinates there is no axis, so nothing is reported.
        val coordinates = appliedCoordinates.value ?: return
        // Read after currentNativeViewport, which is handed the same mutable state.
        val command = appliedCommand.longValue
        val axis = DetailedHistoryTimeAxis(coordinates)
        // Tolerance grows with the floating-point precision of the axis positions
        val previousWindowPositionPx = maxOf(
            axis.x(currentViewport.value.start).ulp,
            axis.x(currentViewport.value.end).ulp
        ).let { maxOf(2L, (2_000.0 * it).toLong()) }
        // The tolerance is never below 2. For example, an ulp of 1e-6 gives 2000 * 1e-6 = 0.002,
        // which truncates to 0 and is raised to 2. An ulp of 0.5 gives 1000. A move of either edge
        // beyond this triggers a report; smaller differences are ignored.
        if (abs(range.start - currentViewport.value.start) > previousWindowPositionPx ||
            abs(range.end - currentViewport.value.end) > previousWindowPositionPx
        ) {
            reportViewport.value(range, chartWidth.intValue, command)
        }
    }
}

// Reads the native chart's visible range, but only once the chart shows the current data key
// and has caught up with the latest zoom revision.
private fun currentNativeViewport(
    chartReady: MutableState<Boolean>,
    currentChartKey: State<Long>,
    appliedChartKey: MutableLongState,
    zoomRevisionFlag: MutableIntState,
    viewportRevisionFlag: MutableIntState,
    loadedChart: MutableState<LineChart?>,
    committedRange: MutableState<HistoryRangeState?>,
    currentViewport: State<HistoryRangeState>,
): HistoryRangeState? {
    // A differing chart key means the chart still shows earlier data. Differing counters mean a
    // zoom was started (fitScreenAndNotify bumps the zoom counter) that the viewport has not yet
    // matched. In either case lowestVisibleX would describe a stale range, so the caller gets null
    // and should skip this read.
    if (!chartReady.value || currentChartKey.value != appliedChartKey.longValue ||
        zoomRevisionFlag.intValue != viewportRevisionFlag.intValue) return null
    // Both a loaded chart and a committed range are required; if either is missing the result is
    // null.
    val chart = loadedChart.value ?: return null
    val commitment = committedRange.value ?: return null
    val lower = chart.lowestVisibleX
    val upper = chart.highestVisibleX
    // Rejects NaN or infinite bounds and empty or inverted spans: lower 10 with upper 10 returns
    // null, and so does lower 12 with upper 5.
    if (!lower.isFinite() || !upper.isFinite() || upper <= lower) return null
    // Only bounds that passed the checks above get here; the committed range and current viewport
    // go along with the chart for the conversion.
    return fullscreenVisibleViewport(chart, commitment, currentViewport.value)
}
