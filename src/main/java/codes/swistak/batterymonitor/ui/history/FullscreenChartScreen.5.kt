/*
 * Helpers for a fullscreen history chart built on the charting library's LineChart, wired together
 * through state holders that the caller owns and passes in. A pending-action string ("metric",
 * "comparison", "scale" or "settings") says which editor is open, and draft choice states hold the
 * user's picks. applyPendingAction reads that action, clears it, then forwards the matching draft
 * to a callback. Viewport helpers compare a zoom revision counter with a viewport revision
 * counter, so the native visible range is read only after it reflects the latest zoom.
 * FullscreenChartLayout insets the content and hands every state on to chartContent.
 *
 * The pending-action helpers now stand in FullscreenChartScreen.3.kt with the editor dialog, the
 * editor, zoom and fit helpers in FullscreenChartScreenKt.2.kt with the toolbar that calls them,
 * and currentNativeViewport in FullscreenChartRangeCollector.kt.
 */
package codes.swistak.batterymonitor.ui.history

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryRangeState
import codes.swistak.batterymonitor.ui.theme.BatterySpacing
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.compose.ChartState
import com.github.mikephil.charting.data.LineData
import java.time.ZoneId

@Composable
internal fun FullscreenChartLayout(
    onBack: () -> Unit,
    data: LineData?,
    motion: FullscreenChartMotion,
    chartState: ChartState,
    onViewport: (HistoryRangeState, Int) -> Unit,
    uiState: FullscreenChartUiState,
    label: String,
    pendingAction: MutableState<String?>,
    metricChoice: MutableState<HistoryMetric?>,
    comparisonChoice: MutableState<HistoryMetric?>,
    scaleModeChoice: MutableState<ChartScaleMode?>,
    styleChoice: MutableState<ChartDrawingStyle?>,
    valueScaleChoice: MutableState<ChartValueScale?>,
    subtitle: String,
    onRangeChanged: (HistoryRangeState, String) -> Unit,
    zoneId: ZoneId,
    pendingViewport: MutableState<HistoryRangeState?>,
    chartView: MutableState<LineChart?>,
    fitRevisionFlag: MutableState<Boolean>,
    pendingFocus: MutableState<Float?>,
    zoomRevisionState: MutableIntState,
    viewportRevisionState: MutableIntState,
    unit: String,
    unitLabel: String,
    settingsOpen: MutableState<Boolean>,
) {
        // Insets are applied only on the horizontal and top sides, so the bottom edge is not
        // padded for system bars. The BoxWithConstraints scope is passed as chartContent's last
        // argument, which lets it read the measured constraints.
        BoxWithConstraints(Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)).padding(horizontal = BatterySpacing.xs, vertical = BatterySpacing.xs)) {chartContent(onBack, data, motion, chartState, onViewport, uiState, label, pendingAction, metricChoice, comparisonChoice, scaleModeChoice, styleChoice, valueScaleChoice, subtitle, onRangeChanged, zoneId, pendingViewport, chartView, fitRevisionFlag, pendingFocus, zoomRevisionState, viewportRevisionState, unit, unitLabel, settingsOpen, this)}
}
