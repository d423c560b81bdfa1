/*
 * Maps hardware key presses on the fullscreen chart to selection steps and viewport pans. Only
 * key-down events act. The left and right arrows move the selected point within points through
 * stepSelection. Page up and page down shift the visible window through panWindow. Both receive
 * the shared chart, viewport and motion state the handler was built with. A false return lets
 * unhandled keys reach other handlers.
 */
package codes.swistak.batterymonitor.ui.history

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import codes.swistak.batterymonitor.logs.HistoryKey
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryPoint
import codes.swistak.batterymonitor.logs.HistoryRangeState

import com.github.mikephil.charting.charts.LineChart

/**
 * selectedIndex is a snapshot taken at construction, so the handler must be rebuilt for it to see
 * a new selection.
 */
internal class FullscreenChartKeyHandler(
    private val selectedIndex: Int,
    private val points: List<HistoryPoint>,
    private val onSelect: (HistoryKey?, HistoryMetric?) -> Unit,
    private val state: FullscreenChartUiState,
    private val onViewport: (HistoryRangeState, Int) -> Unit,
    private val motion: FullscreenChartMotion,
    private val chartView: MutableState<LineChart?>,
    private val pendingViewport: MutableState<HistoryRangeState?>,
    private val viewportReady: MutableState<Boolean>,
    private val viewportRevision: MutableIntState,
    private val chartWidth: MutableIntState
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Ignoring key-up means each press acts once rather than twice.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            // The final argument is true for Left and PageUp and false for Right and PageDown.
            Key.DirectionLeft -> stepSelection(selectedIndex, points, onViewport, state, onSelect, motion, pendingViewport, chartView, viewportReady, viewportRevision, chartWidth, true)
            Key.DirectionRight -> stepSelection(selectedIndex, points, onViewport, state, onSelect, motion, pendingViewport, chartView, viewportReady, viewportRevision, chartWidth, false)
            Key.PageUp -> panWindow(state, onViewport, motion, pendingViewport, chartView, viewportReady, viewportRevision, chartWidth, true)
            Key.PageDown -> panWindow(state, onViewport, motion, pendingViewport, chartView, viewportReady, viewportRevision, chartWidth, false)
            else -> false
        }
    }
}
