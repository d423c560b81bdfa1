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
    private val currentCommand: State<FullscreenViewportCommand?>,
    private val appliedCommand: MutableLongState,
    private val viewportRevision: MutableIntState,
    private val appliedRevision: MutableIntState,
    private val chartView: MutableState<LineChart?>,
    private val appliedCoordinates: MutableState<HistoryRangeState?>,
    private val currentRange: State<HistoryRangeState?>,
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
