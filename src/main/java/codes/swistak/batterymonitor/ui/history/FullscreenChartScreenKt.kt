/*
 * Lays out the body of the fullscreen history chart from state and callbacks that the caller
 * already computed, and keeps no state of its own. From top to bottom it shows an optional
 * comparison row, a fixed strip for the loading bar, the line chart with its error and empty
 * overlays, and a selection row. The chart modifiers, the key handler and the previous/next
 * buttons all hand the same mutable states to the helper lambdas. Because of this, arrow keys,
 * buttons and accessibility actions move the selection or viewport through one shared path.
 * Recomposition comes from the caller's state objects, such as chartViewState and menuState, and
 * from the plain values passed in.
 */
package codes.swistak.batterymonitor.ui.history

import android.graphics.Typeface
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow

import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.logs.DetailedHistoryChartModel
import codes.swistak.batterymonitor.logs.DetailedHistoryTimeAxis
import codes.swistak.batterymonitor.logs.HistoryKey
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryRangeState
import codes.swistak.batterymonitor.ui.components.historyValue
import codes.swistak.batterymonitor.ui.theme.BatterySpacing
import com.github.mikephil.charting.compose.ChartState
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.LineData

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

// Scaffold content of the fullscreen chart: comparison row, loading bar,
// the line chart with its error/empty messages, and the selection row with
// point navigation and the events menu.
@Composable
private fun FullscreenChartContent(
    state: FullscreenChartUiState,
    metrics: List<HistoryMetric>,
    scheme: ColorScheme,
    asPercent: Boolean,
    typography: Typography,
    data: LineData?,
    chartDescription: String,
    selectedIndex: Int,
    points: List<HistoryPoint>,
    motion: FullscreenChartMotion,
    onSelect: (HistoryKey?, Boolean) -> Unit,
    onViewportChange: (Long, Long) -> Unit,
    previousActionLabel: String,
    nextActionLabel: String,
    selectionDescription: String,
    chartState: ChartState,
    chartLabel: String,
    rangeState: HistoryRangeState,
    metricSeries: Map<HistoryMetric, List<HistoryPoint>>,
    chartAnimation: State<*>,
    axis: DetailedHistoryTimeAxis,
    typeface: Typeface,
    minValue: Float,
    maxValue: Float,
    timeFormatter: DateTimeFormatter,
    decimals: Int,
    scale: ChartValueScale,
    locale: Locale,
    valueMap: Map<HistoryMetric, Float?>,
    chartViewState: MutableState<com.github.mikephil.charting.charts.LineChart?>,
    chartWidthState: MutableIntState,
    pendingSelectionState: MutableState<*>,
    viewportAnimationState: MutableState<*>,
    viewportAnimationGeneration: MutableIntState,
    previousPointInteractionKey: MutableLongState,
    previousPointInteractionGeneration: MutableIntState,
    renderedDataState: MutableState<*>,
    renderedViewportState: MutableState<*>,
    renderedColorsState: MutableState<*>,
    highlightState: MutableState<*>,
    renderedLayoutSignal: MutableState<*>,
    onRetry: () -> Unit,
    model: DetailedHistoryChartModel?,
    selectionFormatter: DateTimeFormatter,
    readings: Map<HistoryMetric, Map<HistoryKey, Double>>,
    menuState: MutableState<Boolean>,
    padding: PaddingValues,
    ) {
    // The column takes the scaffold's inner padding, so its content stays clear of the top and
    // bottom bars.
    Column(
        modifier = Modifier.fillMaxSize().padding(padding),
        verticalArrangement = Arrangement.Top,
    ) {
        // The comparison row appears only when state carries a comparison, so the chart gains
        // height when there is none.
        if (state.comparison != null) {
            val spacing = BatterySpacing
            FlowRow(modifier = Modifier.fillMaxWidth().padding(horizontal = spacing.Normal),
                horizontalArrangement = Arrangement.spacedBy(spacing.Normal), verticalArrangement = Arrangement.spacedBy(spacing.Xs)) {
                `FullscreenChartScreen$lambda$105$0$0`(metrics, state, scheme, asPercent, typography, this)
            }
        }
        // This box always has height Xs, even when no indicator is shown. Showing or hiding the
        // progress bar therefore never shifts the chart below it.
        Box(modifier = Modifier.fillMaxWidth().height(BatterySpacing.Xs), contentAlignment = Alignment.TopStart) {
            if (state.loading)
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // weight(1f) gives the chart all the height left after the other rows. clipToBounds keeps
        // chart drawing and overlays inside this area.
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .clipToBounds()
                .padding(horizontal = BatterySpacing.Sm, vertical = BatterySpacing.Sm),
            contentAlignment = Alignment.TopStart,
        ) {
            // Reading through the delegate subscribes this composable to chartViewState. When
            // onCreated stores the view, the guard below is evaluated again.
            val chartView by chartViewState
            // The chart stays once created, even while new data is loading.
            if (data != null || chartView != null) LineChart(
                data,
                Modifier.fillMaxSize()
                    .onSizeChanged { `FullscreenChartScreen$lambda$105$0$2$0$0`(chartWidthState, it) }
                    .semantics {
                        // The semantics block gets the same selection and viewport states as the
                        // key handler and buttons. Accessibility actions therefore move through
                        // the same logic as a key press.
                        `FullscreenChartScreen$lambda$105$0$2$1$0`(
                            chartDescription, previousActionLabel, nextActionLabel, selectionDescription,
                            selectedIndex, points, onViewportChange, state, onSelect, motion, chartViewState,
                            pendingSelectionState, viewportAnimationState, viewportAnimationGeneration,
                            chartWidthState, this,
                        )
                    }
                    .onKeyEvent {
                        // Only KeyDown is handled. Key-up events return false and pass on, so one
                        // press moves one step rather than two.
                        if (it.type != KeyEventType.KeyDown) {
                            false
                        } else {
                            when (it.key) {
                                // Left and Right return true so the chart consumes them and focus
                                // does not leave it. Every other key returns false and stays free
                                // for normal focus navigation.
                                Key.DirectionLeft -> {
                                    `FullscreenChartScreen$lambda$105$0$3$0$0`(selectedIndex, points, onViewportChange,
                                        state, onSelect, motion, chartViewState, pendingSelectionState,
                                        viewportAnimationState, viewportAnimationGeneration, chartWidthState)
                                    true
                                }
                                Key.DirectionRight -> {
                                    `FullscreenChartScreen$lambda$105$0$3$3$0`(selectedIndex, points, onViewportChange,
                                        state, onSelect, motion, chartViewState, pendingSelectionState,
                                        viewportAnimationState, viewportAnimationGeneration, chartWidthState)
                                    true
                                }
                                else -> false
                            }
                        }
                    }
                    .focusable(),
                chartState,
                chartLabel,
                null,
                onCreated = { `FullscreenChartScreen$lambda$105$0$2$3$0`(motion, chartViewState, it) },
                update = {
                    `FullscreenChartScreen$lambda$105$0$2$4$0`(
                        motion, state, rangeState, data, metricSeries, scheme, axis, typeface, minValue, maxValue,
                        metrics, valueMap, previousPointInteractionKey, previousPointInteractionGeneration,
                        viewportAnimationGeneration, viewportAnimationState, renderedDataState,
                        renderedViewportState, renderedColorsState, pendingSelectionState, highlightState,
                        chartAnimation, chartWidthState, timeFormatter, asPercent, decimals, scale, locale,
                        renderedLayoutSignal, it,
                    )
                },
            )
            // The error message wins over the empty message. The empty text shows only once
            // loading has finished with no points, so it does not flash while data is still
            // arriving. Both are drawn centred on top of the chart inside the same Box.
            if (state.error) Column(modifier = Modifier.align(Alignment.Center).padding(BatterySpacing.Normal)) {
                Text(stringResource(R.string.history_load_failed), color = scheme.error)
                TextButton(onClick = onRetry) { Text("") }
            } else if (!state.loading && points.isEmpty()) {
                Text(stringResource(R.string.current_unavailable), modifier = Modifier.align(Alignment.Center), color = scheme.onSurfaceVariant)
            }
        }
        // && binds tighter than ||, so this is (points exist and selectedIndex is not 0) or
        // (viewport starts after range). For example, at index 0 with the viewport starting later
        // than the range, the button stays enabled and pans left.
        val previousEnabled = points.isNotEmpty() && selectedIndex != 0 || state.viewport.start > state.range.start
        // This mirrors previousEnabled. Next is enabled when the selection is not on the last
        // point, or when the viewport ends before the range does, which leaves room to pan right.
        val nextEnabled = points.isNotEmpty() && selectedIndex != points.lastIndex || state.viewport.end < state.range.end
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = BatterySpacing.Normal, vertical = BatterySpacing.Xs),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The label follows the same test as previousEnabled's first half. It reads "previous
            // point" while an earlier point exists and "pan left" otherwise. The click runs the
            // handler shared with the Left key.
            ChartIcon(R.drawable.ui_back, if (points.isNotEmpty() && selectedIndex != 0) R.string.history_previous_point else R.string.history_chart_pan_left, previousEnabled) {
                `FullscreenChartScreen$lambda$105$0$3$0$0`(selectedIndex, points, onViewportChange, state, onSelect,
                    motion, chartViewState, pendingSelectionState, viewportAnimationState,
                    viewportAnimationGeneration, chartWidthState)
            }
            // The polite live region makes screen readers announce the new readings when the
            // selection changes, without interrupting current speech.
            Column(
                modifier = Modifier.weight(1f).padding(horizontal = BatterySpacing.Sm)
                    .semantics { liveRegion = LiveRegionMode.Polite },
            ) {
                val selectedKey = state.selectedKey
                // With no selected key there are no readings to show, so a prompt to pick a point
                // is shown instead.
                if (selectedKey == null) {
                    Text(stringResource(R.string.history_chart_select_point), color = scheme.onSurfaceVariant, style = typography.labelLarge)
                } else {
                    // One line per shown metric, each formatted by historyValue with the shared
                    // percent, locale and decimal settings. The metric equal to state.metric is
                    // drawn in primary and the others in tertiary, so the active series stands
                    // out.
                    for (metric in metrics) {
                        val s4 = metricLabel(metric)
                        val reading = `FullscreenChartScreen$reading`(state, readings, metric, selectedKey)
                        val s7 = s4 + ": " + historyValue(reading, metric, asPercent, locale, decimals)
                        Text(s7, color = if (metric == state.metric) scheme.primary else scheme.tertiary, overflow = TextOverflow.Ellipsis, maxLines = 1, style = typography.labelLarge)
                    }
                    // selectedKey.time is read as epoch milliseconds and formatted with the
                    // selection formatter below the metric lines.
                    val s5 = selectionFormatter.format(Instant.ofEpochMilli(selectedKey.time))
                    Text(s5, color = scheme.onSurfaceVariant, overflow = TextOverflow.Ellipsis, maxLines = 1, style = typography.labelSmall)
                }
            }
            // The label switches between "next point" and "pan right" by the same rule as the back
            // button. The click uses the Right key's handler.
            ChartIcon(R.drawable.ui_forward, if (points.isNotEmpty() && selectedIndex != points.lastIndex) R.string.history_next_point else R.string.history_chart_pan_right, nextEnabled) {
                `FullscreenChartScreen$lambda$105$0$3$3$0`(selectedIndex, points, onViewportChange, state, onSelect,
                    motion, chartViewState, pendingSelectionState, viewportAnimationState,
                    viewportAnimationGeneration, chartWidthState)
            }
            // A null model counts the same as having no events. The events button and menu appear
            // only when at least one event exists.
            val events = model?.events ?: emptyList()
            if (events.isNotEmpty()) Box(contentAlignment = Alignment.TopStart) {
                // The open flag lives in the caller's menuState. This composable only sets it to
                // true on click and to false on dismiss.
                var menu by menuState
                ChartIcon(R.drawable.ui_info, R.string.history_chart_events, true) { menu = true }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    `FullscreenChartScreen$lambda$105$0$3$4$2`(events, typography, scheme, this)
                }
            }
        }
    }
}
