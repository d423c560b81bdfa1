/*
 * Supports a fullscreen history chart with a metric legend, an icon wrapper and a line of event
 * totals. A disposable effect turns every preference change into an increment of an int state, so
 * anything reading that counter recomposes, and the listener is removed when the effect leaves.
 * Extension helpers seed fresh Compose states from a FullscreenChartUiState and later copy its
 * settings back into existing states, while the start field receives text formatted by the caller.
 *
 * The legend and the event totals now stand in FullscreenChartScreenKt.kt, the icon wrapper in
 * FullscreenChartScreen.7.kt and the preference effect in FullscreenChartScreen.kt, beside their
 * callers. editChart, at the end, opens an editor with these helpers.
 */
package codes.swistak.batterymonitor.ui.history

import android.content.SharedPreferences
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.logs.DetailedHistoryEvent
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryPoint
import codes.swistak.batterymonitor.ui.components.historyUnit
import codes.swistak.batterymonitor.ui.theme.BatterySpacing

/**
 * Each helper creates a new state holding the current value. Later changes to the UI state are not
 * tracked; editPropertiesFrom copies them in.
 */
internal fun FullscreenChartUiState.mutableMetric() = mutableStateOf<HistoryMetric?>(metric)

internal fun FullscreenChartUiState.mutableComparison() = mutableStateOf(comparison)

internal fun FullscreenChartUiState.mutableScaleMode() = mutableStateOf<ChartScaleMode?>(scaleMode)

internal fun FullscreenChartUiState.mutableStyle() = mutableStateOf<ChartDrawingStyle?>(style)

internal fun FullscreenChartUiState.mutableValueScale() = mutableStateOf<ChartValueScale?>(valueScale)

/**
 * These overloads are chosen by the state's type parameter, so each call resolves to the setter
 * for that field type.
 */
private fun MutableState<HistoryMetric?>.setWithStateSurface(value: HistoryMetric?) {
    this.value = value
}

private fun MutableState<ChartScaleMode?>.setWithStateSurface(value: ChartScaleMode) {
    this.value = value
}

private fun MutableState<ChartDrawingStyle?>.setWithStateSurface(value: ChartDrawingStyle) {
    this.value = value
}

private fun MutableState<ChartValueScale?>.setWithStateSurface(value: ChartValueScale) {
    this.value = value
}

/**
 * This overload accepts only a non-null String, although the state itself can still hold null.
 */
private fun MutableState<String?>.setWithStateSurface(value: String) {
    this.value = value
}

// Copies the chart's current settings into the editable states.
private fun FullscreenChartUiState.editPropertiesFrom(
    metric: MutableState<HistoryMetric?>,
    comparison: MutableState<HistoryMetric?>,
    scaleMode: MutableState<ChartScaleMode?>,
    style: MutableState<ChartDrawingStyle?>,
    valueScale: MutableState<ChartValueScale?>,
    start: MutableState<String?>,
    formattedStartText: String,
) {
    // Comparison is also a HistoryMetric, so it uses the same overload as metric.
    metric.setWithStateSurface(this.metric)
    comparison.setWithStateSurface(this.comparison)
    scaleMode.setWithStateSurface(this.scaleMode)
    style.setWithStateSurface(this.style)
    valueScale.setWithStateSurface(this.valueScale)
    // Start is not taken from the UI state; it receives the caller's formatted text.
    start.setWithStateSurface(formattedStartText)
}

private val HistoryPoint.timeKey
    get() = key.time

private fun HistoryPoint.idKey() = key.id

/**
 * The new state starts as null until a string is written into it.
 */
internal fun newEmptyState(): MutableState<String?> = mutableStateOf(null)

/**
 * Opens the editor named by [tag] ("metric", "comparison", "scale" or "settings"): the drafts are
 * refilled from the chart's current settings, so an earlier cancelled edit never shows again, and
 * the tag goes into [pendingAction], which opens the editor and marks its selector as active.
 */
internal fun editChart(
    uiState: FullscreenChartUiState,
    pendingAction: MutableState<String?>,
    metric: MutableState<HistoryMetric?>,
    comparison: MutableState<HistoryMetric?>,
    scaleMode: MutableState<ChartScaleMode?>,
    style: MutableState<ChartDrawingStyle?>,
    valueScale: MutableState<ChartValueScale?>,
    tag: String,
) = uiState.editPropertiesFrom(metric, comparison, scaleMode, style, valueScale, pendingAction, tag)
