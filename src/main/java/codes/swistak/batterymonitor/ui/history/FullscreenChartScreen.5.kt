/*
 * Helpers for a fullscreen history chart built on the charting library's LineChart, wired together
 * through state holders that the caller owns and passes in. A pending-action string ("metric",
 * "comparison", "scale" or "settings") says which editor is open, and draft choice states hold the
 * user's picks. applyPendingAction reads that action, clears it, then forwards the matching draft
 * to a callback. Viewport helpers compare a zoom revision counter with a viewport revision
 * counter, so the native visible range is read only after it reflects the latest zoom.
 * FullscreenChartLayout insets the content and hands every state on to chartContent.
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
    currentViewport: State<HistoryRangeState?>,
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

/**
 * Clearing the action closes the open editor, and SettingsSectionTitle then falls back to the
 * general settings title.
 */
private fun clearPendingAction(pendingActionState: MutableState<String?>) {
    pendingActionState.value = null
}

@Composable
private fun SettingsSectionTitle(pendingActionState: MutableState<String?>) {
    // Any value not listed, including null and "settings", maps to history_chart_settings.
    Text(
        stringResource(
            when (pendingActionState.value) {
                "metric" -> R.string.history_charts
                "comparison" -> R.string.history_chart_compare
                "scale" -> R.string.history_chart_scale
                else -> R.string.history_chart_settings
            },
        ),
    )
}

/**
 * Writes only the draft; the chart changes when the confirm button runs applyPendingAction.
 */
private fun chooseMetric(
    metric: HistoryMetric,
    metricChoice: MutableState<HistoryMetric?>,
) {
    metricChoice.value = metric
}

/**
 * A cleared draft, once applied, passes null to onOperationsChange, which removes the comparison
 * on the receiving side's terms.
 */
private fun clearComparison(operationsChoice: MutableState<HistoryMetric?>) {
    operationsChoice.value = null
}

private fun chooseComparison(
    metric: HistoryMetric,
    operationsChoice: MutableState<HistoryMetric?>,
) {
    operationsChoice.value = metric
}

/**
 * Draft only, applied under the "scale" action.
 */
private fun chooseScaleMode(
    mode: ChartScaleMode,
    scaleModeChoice: MutableState<ChartScaleMode?>,
) {
    scaleModeChoice.value = mode
}

/**
 * Draft only, applied under "settings", and only if it differs from uiState.style.
 */
private fun chooseDrawingStyle(
    style: ChartDrawingStyle,
    drawingStyleChoice: MutableState<ChartDrawingStyle?>,
) {
    drawingStyleChoice.value = style
}

/**
 * Draft only, applied under "settings", and only if it differs from uiState.valueScale.
 */
private fun chooseValueScale(
    scale: ChartValueScale,
    valueScaleChoice: MutableState<ChartValueScale?>,
) {
    valueScaleChoice.value = scale
}

@Composable
private fun SettingsConfirmButton(
    nonLinearScaleAvailable: Boolean,
    pendingActionState: MutableState<String?>,
    metricChoice: MutableState<HistoryMetric?>,
    operationsChoice: MutableState<HistoryMetric?>,
    scaleModeChoice: MutableState<ChartScaleMode?>,
    drawingStyleChoice: MutableState<ChartDrawingStyle?>,
    valueScaleChoice: MutableState<ChartValueScale?>,
    uiState: FullscreenChartUiState,
    onMetricChange: (HistoryMetric?) -> Unit,
    onOperationsChange: (HistoryMetric?) -> Unit,
    onScaleModeChange: (ChartScaleMode?) -> Unit,
    onStyleChange: (ChartDrawingStyle?) -> Unit,
    onValueScaleChange: (ChartValueScale?) -> Unit,
) {
    // The button is disabled only when the action is "settings", the draft value scale is not
    // LINEAR, and nonLinearScaleAvailable is false. A null draft counts as not LINEAR here, so it
    // disables the button in that same case.
    TextButton(
        onClick = { applyPendingAction(pendingActionState, metricChoice, operationsChoice, scaleModeChoice, drawingStyleChoice, valueScaleChoice, uiState, onMetricChange, onOperationsChange, onScaleModeChange, onStyleChange, onValueScaleChange) },
        enabled = pendingActionState.value != "settings" ||
            valueScaleChoice.value == ChartValueScale.LINEAR ||
            nonLinearScaleAvailable,
    ) { Text(stringResource(R.string.history_chart_apply)) }
}

private fun applyPendingAction(
    pendingActionState: MutableState<String?>,
    metricChoice: MutableState<HistoryMetric?>,
    operationsChoice: MutableState<HistoryMetric?>,
    scaleModeChoice: MutableState<ChartScaleMode?>,
    drawingStyleChoice: MutableState<ChartDrawingStyle?>,
    valueScaleChoice: MutableState<ChartValueScale?>,
    uiState: FullscreenChartUiState,
    onMetricChange: (HistoryMetric?) -> Unit,
    onOperationsChange: (HistoryMetric?) -> Unit,
    onScaleModeChange: (ChartScaleMode?) -> Unit,
    onStyleChange: (ChartDrawingStyle?) -> Unit,
    onValueScaleChange: (ChartValueScale?) -> Unit,
) {
    // The action is captured before clearing so the when below still dispatches on it; the editor
    // closes before any callback runs.
    val action = pendingActionState.value
    clearPendingAction(pendingActionState)
    // A null or unknown action dispatches nothing, but the pending action has already been
    // cleared.
    when (action) {
        "metric" -> onMetricChange(metricChoice.value)
        "comparison" -> onOperationsChange(operationsChoice.value)
        "scale" -> onScaleModeChange(scaleModeChoice.value)
        "settings" -> {
        // Style and value scale are compared separately. For example, changing only the value
        // scale fires onValueScaleChange and leaves onStyleChange uncalled.
        if (drawingStyleChoice.value != uiState.style) {
            onStyleChange(drawingStyleChoice.value)
        }
        if (valueScaleChoice.value != uiState.valueScale) {
            onValueScaleChange(valueScaleChoice.value)
        }
    }
    }
}

@Composable
private fun ClearPendingButton(pendingActionState: MutableState<String?>) {
    // Only the pending action is reset; the draft choice states keep their values.
    TextButton(
        onClick = { resetPendingAction(pendingActionState) },
    ) { Text(stringResource(R.string.history_chart_clear)) }
}

/**
 * This has the same effect as clearPendingAction.
 */
private fun resetPendingAction(pendingActionState: MutableState<String?>) {
    pendingActionState.value = null
}

@Composable
internal fun FullscreenChartLayout(
    onBack: () -> Unit,
    data: LineData,
    motion: FullscreenChartMotion,
    chartState: ChartState,
    onRangeChanged: (HistoryRangeState, String) -> Unit,
    uiState: FullscreenChartUiState,
    label: String,
    fitRequested: MutableState<Boolean>,
    nativeMotion: MutableState<Boolean>,
    pendingZoom: MutableState<Float?>,
    zoomScale: MutableState<Float?>,
    committedRange: MutableState<HistoryRangeState?>,
    zoomOrigin: MutableState<Float?>,
    subtitle: String,
    onViewportChanged: (Float, Float) -> Unit,
    zoneId: ZoneId,
    motionScale: MutableState<Float?>,
    motionOffset: MutableState<Float?>,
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
        BoxWithConstraints(Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)).padding(horizontal = BatterySpacing.xs, vertical = BatterySpacing.xs)) {chartContent(onBack, data, motion, chartState, onRangeChanged, uiState, label, fitRequested, nativeMotion, pendingZoom, zoomScale, committedRange, zoomOrigin, subtitle, onViewportChanged, zoneId, motionScale, motionOffset, fitRevisionFlag, pendingFocus, zoomRevisionState, viewportRevisionState, unit, unitLabel, settingsOpen, this)}
}

/**
 * The tag strings passed to editChart must match those checked in applyPendingAction and
 * SettingsSectionTitle, or the confirm button will do nothing.
 */
private fun editMetricChart(
    uiState: FullscreenChartUiState,
    pendingActionState: MutableState<String?>,
    metricChoice: MutableState<HistoryMetric?>,
    operationsChoice: MutableState<HistoryMetric?>,
    scaleModeChoice: MutableState<ChartScaleMode?>,
    drawingStyleChoice: MutableState<ChartDrawingStyle?>,
    valueScaleChoice: MutableState<ChartValueScale?>,
) = editChart(
        uiState,
        pendingActionState,
        metricChoice,
        operationsChoice,
        scaleModeChoice,
        drawingStyleChoice,
        valueScaleChoice,
        "metric",
    )

/**
 * Opens the comparison editor; on confirm the draft goes to onOperationsChange.
 */
private fun editComparisonChart(
    uiState: FullscreenChartUiState,
    pendingActionState: MutableState<String?>,
    metricChoice: MutableState<HistoryMetric?>,
    operationsChoice: MutableState<HistoryMetric?>,
    scaleModeChoice: MutableState<ChartScaleMode?>,
    drawingStyleChoice: MutableState<ChartDrawingStyle?>,
    valueScaleChoice: MutableState<ChartValueScale?>,
) = editChart(
        uiState,
        pendingActionState,
        metricChoice,
        operationsChoice,
        scaleModeChoice,
        drawingStyleChoice,
        valueScaleChoice,
        "comparison",
    )

/**
 * Resets the chart to its full extent and reports the selected range with the given subtitle.
 */
private fun fitScreenAndNotify(
    chartState: ChartState,
    onRangeChanged: (HistoryRangeState, String) -> Unit,
    motion: FullscreenChartMotion,
    motionScale: MutableState<Float?>,
    motionOffset: MutableState<Float?>,
    fitRequested: MutableState<Boolean>,
    pendingZoom: MutableState<Float?>,
    zoomRevisionFlag: MutableIntState,
    selectedRange: HistoryRangeState,
    subtitle: String,
) {
        // Motion is stopped first so that no running animation overrides the fit.
        stopNativeMotion(motion, motionScale, motionOffset)
        fitRequested.value = false
        pendingZoom.value = null
        // Bumping only the zoom counter makes currentNativeViewport return null until the viewport
        // counter catches up, so no stale range is read during the fit.
        zoomRevisionFlag.intValue = zoomRevisionFlag.intValue + 1
        chartState.fitScreen()
        // The caller is told the selected range rather than a range measured from the chart,
        // because right after fitScreen the native viewport may not be settled yet.
        onRangeChanged(selectedRange, subtitle)
    }

/**
 * zoomIn and zoomOut share zoomViewport and differ only in the factor: 1.4 here, 0.7 below.
 */
private fun zoomIn(
    motion: FullscreenChartMotion,
    motionScale: MutableState<Float?>,
    motionOffset: MutableState<Float?>,
) = zoomViewport(motion, motionScale, motionOffset, 1.4f)

private fun zoomOut(
    motion: FullscreenChartMotion,
    motionScale: MutableState<Float?>,
    motionOffset: MutableState<Float?>,
) = zoomViewport(motion, motionScale, motionOffset, 0.7f)

/**
 * Unlike fitScreenAndNotify, this passes both revision counters through to fitViewport.
 */
private fun fitToViewport(
    chartState: ChartState,
    onRangeChanged: (HistoryRangeState, String) -> Unit,
    uiState: FullscreenChartUiState,
    motion: FullscreenChartMotion,
    motionScale: MutableState<Float?>,
    motionOffset: MutableState<Float?>,
    fitRequested: MutableState<Boolean>,
    pendingZoom: MutableState<Float?>,
    zoomRevisionFlag: MutableIntState,
    viewportRevisionFlag: MutableIntState,
) = fitViewport(
        chartState, onRangeChanged, uiState, motion, motionScale, motionOffset, fitRequested,
        pendingZoom, zoomRevisionFlag, viewportRevisionFlag,
    )

/**
 * Opens the scale editor; on confirm the draft goes to onScaleModeChange.
 */
private fun editScaleChart(
    uiState: FullscreenChartUiState,
    pendingActionState: MutableState<String?>,
    metricChoice: MutableState<HistoryMetric?>,
    operationsChoice: MutableState<HistoryMetric?>,
    scaleModeChoice: MutableState<ChartScaleMode?>,
    drawingStyleChoice: MutableState<ChartDrawingStyle?>,
    valueScaleChoice: MutableState<ChartValueScale?>,
) = editChart(
        uiState,
        pendingActionState,
        metricChoice,
        operationsChoice,
        scaleModeChoice,
        drawingStyleChoice,
        valueScaleChoice,
        "scale",
    )

/**
 * Opens the settings editor, whose confirm path checks style and value scale against uiState.
 */
private fun editSettingsChart(
    uiState: FullscreenChartUiState,
    pendingActionState: MutableState<String?>,
    metricChoice: MutableState<HistoryMetric?>,
    operationsChoice: MutableState<HistoryMetric?>,
    scaleModeChoice: MutableState<ChartScaleMode?>,
    drawingStyleChoice: MutableState<ChartDrawingStyle?>,
    valueScaleChoice: MutableState<ChartValueScale?>,
) = editChart(
        uiState,
        pendingActionState,
        metricChoice,
        operationsChoice,
        scaleModeChoice,
        drawingStyleChoice,
        valueScaleChoice,
        "settings",
    )

/**
 * Sets the flag that the screen reads to show its settings panel.
 */
private fun openSettings(settingsOpen: MutableState<Boolean>) {
    settingsOpen.value = true
}

/**
 * Clears that flag; pending drafts and the pending action are left as they are.
 */
private fun closeSettings(settingsOpen: MutableState<Boolean>) {
    settingsOpen.value = false
}
