/*
 * Compose building blocks for the fullscreen history chart's settings: a scrollable body whose
 * options depend on the open picker, and a one-line selector row. All chart settings arrive as
 * MutableState holders owned by the caller. Each radio row reads the current value through a
 * getter helper and writes through a matching select helper, so a selection updates the caller's
 * state and triggers recomposition. Logarithmic scaling is offered but disabled when logAvailable
 * is false.
 *
 * The selector row now stands in FullscreenChartScreen.7.kt beside ChartSelector. The editor's
 * title, Apply and Clear buttons and the draft setters are here, with FullscreenChartEditorDialog,
 * which shows the picker for the open editor.
 */
package codes.swistak.batterymonitor.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.ui.components.applicationDialogsAllowed
import codes.swistak.batterymonitor.ui.theme.BatterySpacing

// Scrollable picker content: lists the options of the open picker, or the
// drawing style and value scale settings when no known picker is selected.
@Composable
private fun fullscreenChartContent(
    typography: Typography,
    scheme: ColorScheme,
    logAvailable: Boolean,
    uiState: FullscreenChartUiState,
    drawingStyleState: MutableState<ChartDrawingStyle?>,
    scaleModeState: MutableState<ChartScaleMode?>,
    valueScaleState: MutableState<ChartValueScale?>,
    primaryMetricState: MutableState<HistoryMetric?>,
    comparisonState: MutableState<HistoryMetric?>,
    selectedPickerState: MutableState<String?>
) {
    // The scroll state is remembered, so the scroll position survives recomposition. Scrolling
    // keeps long option lists reachable, such as one row per HistoryMetric entry.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // Picker kinds are matched as literal strings. A kind not listed here, including the
        // result when nothing is open, falls through to the display-settings branch, so a new
        // picker needs its own case.
        when (selectedPickerKind(selectedPickerState)) {
            "metric" -> HistoryMetric.entries.forEach { metric ->
                ChartRadioItem(
                    label = primaryMetricLabel(metric),
                    selected = primaryMetric(primaryMetricState) == metric,
                    onClick = { selectPrimaryMetric(metric, primaryMetricState) }
                )
            }

            "comparison" -> {
                // This row stands for a null comparison and is listed before the metrics. It shows
                // as selected exactly when the comparison state holds null.
                ChartRadioItem(
                    label = stringResource(R.string.history_chart_no_comparison),
                    selected = comparisonMetric(comparisonState) == null,
                    onClick = { selectNoComparison(comparisonState) }
                )
                // The chart's own metric (uiState.metric) is filtered out so a metric is never
                // compared with itself. With N metric entries, the picker shows N-1 metric rows
                // plus the row above.
                HistoryMetric.entries.filter { it != uiState.metric }
                    .forEach { metric ->
                        ChartRadioItem(
                            label = metricLabel(metric),
                            selected = comparisonMetric(comparisonState) == metric,
                            onClick = {
                                selectComparisonMetric(
                                    metric,
                                    comparisonState
                                )
                            }
                        )
                    }
            }

            "scale" -> ChartScaleMode.entries.forEach { mode ->
                ChartRadioItem(
                    label = scaleLabel(mode),
                    selected = scaleMode(scaleModeState) == mode,
                    onClick = { selectScaleMode(mode, scaleModeState) }
                )
            }

            else -> {
                // Section header for the drawing-style radio group.
                Text(
                    stringResource(R.string.history_chart_display_style),
                    style = typography.labelMedium
                )
                // Only CONNECTED gets the connected label; every other ChartDrawingStyle entry is
                // labelled as points.
                ChartDrawingStyle.entries.forEach { style ->
                    ChartRadioItem(
                        label = stringResource(
                            if (style == ChartDrawingStyle.CONNECTED) R.string.history_chart_connected else R.string.history_chart_points
                        ),
                        selected = drawingStyle(drawingStyleState) == style,
                        onClick = { selectDrawingStyle(style, drawingStyleState) }
                    )
                }
                Text(
                    stringResource(R.string.history_chart_value_scale),
                    style = typography.labelMedium
                )
                // LINEAR is always enabled, and every other scale is enabled only when
                // logAvailable is true. For example, with logAvailable false the logarithmic row
                // still appears but cannot be picked.
                ChartValueScale.entries.forEach { scale ->
                    ChartRadioItem(
                        label = stringResource(
                            if (scale == ChartValueScale.LINEAR) R.string.history_chart_linear else R.string.history_chart_logarithmic
                        ),
                        selected = valueScale(valueScaleState) == scale,
                        enabled = scale == ChartValueScale.LINEAR || logAvailable,
                        onClick = { selectValueScale(scale, valueScaleState) }
                    )
                }
                // This note appears only when logAvailable is false, explaining the disabled
                // logarithmic row above it.
                if (!logAvailable)
                    Text(
                        stringResource(R.string.history_chart_log_unavailable),
                        style = typography.bodySmall,
                        color = scheme.onSurfaceVariant
                    )
            }
        }
    }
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
private fun selectPrimaryMetric(
    metric: HistoryMetric,
    metricChoice: MutableState<HistoryMetric?>,
) {
    metricChoice.value = metric
}

/**
 * A cleared draft, once applied, passes null to onOperationsChange, which removes the comparison
 * on the receiving side's terms.
 */
private fun selectNoComparison(operationsChoice: MutableState<HistoryMetric?>) {
    operationsChoice.value = null
}

private fun selectComparisonMetric(
    metric: HistoryMetric,
    operationsChoice: MutableState<HistoryMetric?>,
) {
    operationsChoice.value = metric
}

/**
 * Draft only, applied under the "scale" action.
 */
private fun selectScaleMode(
    mode: ChartScaleMode,
    scaleModeChoice: MutableState<ChartScaleMode?>,
) {
    scaleModeChoice.value = mode
}

/**
 * Draft only, applied under "settings", and only if it differs from uiState.style.
 */
private fun selectDrawingStyle(
    style: ChartDrawingStyle,
    drawingStyleChoice: MutableState<ChartDrawingStyle?>,
) {
    drawingStyleChoice.value = style
}

/**
 * Draft only, applied under "settings", and only if it differs from uiState.valueScale.
 */
private fun selectValueScale(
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

/** Reads of the editor states, for the picker content above. */
private fun selectedPickerKind(pendingActionState: MutableState<String?>) = pendingActionState.value

private fun primaryMetric(metricChoice: MutableState<HistoryMetric?>) = metricChoice.value

private fun comparisonMetric(operationsChoice: MutableState<HistoryMetric?>) = operationsChoice.value

private fun scaleMode(scaleModeChoice: MutableState<ChartScaleMode?>) = scaleModeChoice.value

private fun drawingStyle(drawingStyleChoice: MutableState<ChartDrawingStyle?>) = drawingStyleChoice.value

private fun valueScale(valueScaleChoice: MutableState<ChartValueScale?>) = valueScaleChoice.value

/**
 * The editor the toolbar opened, while one is open and dialogs are allowed: its title, the picker
 * for it, Apply, which hands the drafts to the callbacks through applyPendingAction, and Clear,
 * which closes it. Dismissing closes it as Clear does.
 */
@Composable
internal fun FullscreenChartEditorDialog(
    uiState: FullscreenChartUiState,
    logAvailable: Boolean,
    pendingActionState: MutableState<String?>,
    metricChoice: MutableState<HistoryMetric?>,
    operationsChoice: MutableState<HistoryMetric?>,
    scaleModeChoice: MutableState<ChartScaleMode?>,
    drawingStyleChoice: MutableState<ChartDrawingStyle?>,
    valueScaleChoice: MutableState<ChartValueScale?>,
    onMetricChange: (HistoryMetric?) -> Unit,
    onOperationsChange: (HistoryMetric?) -> Unit,
    onScaleModeChange: (ChartScaleMode?) -> Unit,
    onStyleChange: (ChartDrawingStyle?) -> Unit,
    onValueScaleChange: (ChartValueScale?) -> Unit,
) {
    if (pendingActionState.value == null || !applicationDialogsAllowed()) return
    val typography = MaterialTheme.typography
    val scheme = MaterialTheme.colorScheme
    AlertDialog(
        onDismissRequest = { clearPendingAction(pendingActionState) },
        confirmButton = {
            SettingsConfirmButton(
                logAvailable, pendingActionState, metricChoice, operationsChoice, scaleModeChoice,
                drawingStyleChoice, valueScaleChoice, uiState, onMetricChange, onOperationsChange,
                onScaleModeChange, onStyleChange, onValueScaleChange,
            )
        },
        dismissButton = { ClearPendingButton(pendingActionState) },
        title = { SettingsSectionTitle(pendingActionState) },
        text = {
            fullscreenChartContent(
                typography, scheme, logAvailable, uiState, drawingStyleChoice, scaleModeChoice,
                valueScaleChoice, metricChoice, operationsChoice, pendingActionState,
            )
        },
    )
}
