/*
 * Lays out the body of the fullscreen history chart from state and callbacks that the caller
 * already computed, and keeps no state of its own. From top to bottom it shows an optional
 * comparison row, a fixed strip for the loading bar, the line chart with its error and empty
 * overlays, and a selection row. The chart modifiers, the key handler and the previous/next
 * buttons all hand the same mutable states to the helper lambdas. Because of this, arrow keys,
 * buttons and accessibility actions move the selection or viewport through one shared path.
 * Recomposition comes from the caller's state objects, such as chartViewState and menuState, and
 * from the plain values passed in.
 *
 * Several parameters carry names that do not say what they hold; in applyChartSettings' terms:
 * pendingSelectionState is the pending viewport, viewportAnimationState the viewport-ready flag,
 * viewportAnimationGeneration the request counter, previousPointInteractionKey and
 * previousPointInteractionGeneration the applied command and request, renderedDataState,
 * renderedViewportState and renderedColorsState the applied range, line data and scales,
 * highlightState the pending top value, renderedLayoutSignal the applied viewport, chartAnimation
 * the current selection callback, metricSeries the value scales, valueMap the event markers,
 * minValue and maxValue the axis text size and the label spacing, asPercent the Fahrenheit flag,
 * decimals the current multiplier and readings the loaded chart models.
 */
package codes.swistak.batterymonitor.ui.history

import android.graphics.Typeface
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.logs.DetailedHistoryChartModel
import codes.swistak.batterymonitor.logs.DetailedHistoryEvent
import codes.swistak.batterymonitor.logs.DetailedHistoryTimeAxis
import codes.swistak.batterymonitor.logs.HistoryKey
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryPoint
import codes.swistak.batterymonitor.logs.HistoryRangeState
import codes.swistak.batterymonitor.ui.components.HistoryChartScale
import codes.swistak.batterymonitor.ui.components.historyUnit
import codes.swistak.batterymonitor.ui.components.historyValue
import codes.swistak.batterymonitor.ui.theme.BatterySpacing
import com.github.mikephil.charting.compose.ChartState
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.LineData

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

// Scaffold content of the fullscreen chart: comparison row, loading bar,
// the line chart with its error/empty messages, and the selection row with
// point navigation and the events menu.
@Composable
internal fun FullscreenChartContent(
    state: FullscreenChartUiState,
    metrics: List<HistoryMetric>,
    scheme: ColorScheme,
    asPercent: Boolean,
    typography: Typography,
    data: LineData?,
    chartDescription: String,
    selectedIndex: Int,
    points: List<DetailedHistoryChartPoint>,
    motion: FullscreenChartMotion,
    onSelect: (HistoryKey?, HistoryMetric?) -> Unit,
    onViewportChange: (HistoryRangeState, Int) -> Unit,
    previousActionLabel: String,
    nextActionLabel: String,
    selectionDescription: String,
    chartState: ChartState,
    chartLabel: String,
    rangeState: HistoryRangeState,
    metricSeries: Map<HistoryMetric, HistoryChartScale>,
    chartAnimation: State<(HistoryKey?, HistoryMetric?) -> Unit>,
    axis: DetailedHistoryTimeAxis,
    typeface: Typeface,
    minValue: Float,
    maxValue: Float,
    timeFormatter: DateTimeFormatter,
    decimals: Int,
    scale: ChartValueScale,
    locale: Locale,
    valueMap: Map<Int, List<Long>>,
    chartViewState: MutableState<com.github.mikephil.charting.charts.LineChart?>,
    chartWidthState: MutableIntState,
    pendingSelectionState: MutableState<HistoryRangeState?>,
    viewportAnimationState: MutableState<Boolean>,
    viewportAnimationGeneration: MutableIntState,
    previousPointInteractionKey: MutableLongState,
    previousPointInteractionGeneration: MutableIntState,
    renderedDataState: MutableState<HistoryRangeState?>,
    renderedViewportState: MutableState<LineData?>,
    renderedColorsState: MutableState<Map<HistoryMetric, HistoryChartScale>?>,
    highlightState: MutableState<Float?>,
    renderedLayoutSignal: MutableState<HistoryRangeState?>,
    onRetry: () -> Unit,
    model: DetailedHistoryChartModel?,
    selectionFormatter: DateTimeFormatter,
    readings: Map<HistoryMetric, DetailedHistoryChartModel>,
    menuState: MutableState<Boolean>,
    padding: PaddingValues,
    ) {
    // The pan actions sit beside the step actions in the chart's accessibility actions.
    val panLeftLabel = stringResource(R.string.history_chart_pan_left)
    val panRightLabel = stringResource(R.string.history_chart_pan_right)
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
            FlowRow(modifier = Modifier.fillMaxWidth().padding(horizontal = spacing.normal),
                horizontalArrangement = Arrangement.spacedBy(spacing.normal), verticalArrangement = Arrangement.spacedBy(spacing.xs)) {
                metricLegend(metrics, state, scheme, asPercent, typography)
            }
        }
        // This box always has height Xs, even when no indicator is shown. Showing or hiding the
        // progress bar therefore never shifts the chart below it.
        Box(modifier = Modifier.fillMaxWidth().height(BatterySpacing.xs), contentAlignment = Alignment.TopStart) {
            if (state.loading)
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // weight(1f) gives the chart all the height left after the other rows. clipToBounds keeps
        // chart drawing and overlays inside this area.
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .clipToBounds()
                .padding(horizontal = BatterySpacing.sm, vertical = BatterySpacing.sm),
            contentAlignment = Alignment.TopStart,
        ) {
            // Reading through the delegate subscribes this composable to chartViewState. When
            // onCreated stores the view, the guard below is evaluated again.
            val chartView by chartViewState
            // The chart stays once created, even while new data is loading.
            if (data != null || chartView != null) LineChart(
                data,
                Modifier.fillMaxSize()
                    .onSizeChanged { updateChartWidth(chartWidthState, it) }
                    .semantics {
                        // The semantics block gets the same selection and viewport states as the
                        // key handler and buttons. Accessibility actions therefore move through
                        // the same logic as a key press.
                        contentDescription = chartDescription
                        stateDescription = selectionDescription
                    }
                    .applyChartCustomActions(
                            nextActionLabel, previousActionLabel, panRightLabel, panLeftLabel,
                            selectedIndex, points, onViewportChange, state, onSelect, motion, chartViewState,
                            pendingSelectionState, viewportAnimationState, viewportAnimationGeneration,
                            chartWidthState,
                        )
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
                                    onStepBackward(selectedIndex, points, onViewportChange,
                                        state, onSelect, motion, chartViewState, pendingSelectionState,
                                        viewportAnimationState, viewportAnimationGeneration, chartWidthState)
                                    true
                                }
                                Key.DirectionRight -> {
                                    onStepForward(selectedIndex, points, onViewportChange,
                                        state, onSelect, motion, chartViewState, pendingSelectionState,
                                        viewportAnimationState, viewportAnimationGeneration, chartWidthState)
                                    true
                                }
                                else -> false
                            }
                        }
                    }
                    // Page up and page down pan the window through the same handler as the keys above.
                    .onKeyEvent(FullscreenChartKeyHandler(selectedIndex, points, onSelect, state, onViewportChange, motion,
                        chartViewState, pendingSelectionState, viewportAnimationState, viewportAnimationGeneration, chartWidthState))
                    .focusable(),
                chartState,
                chartLabel,
                null,
                onCreated = { configureChart(motion, chartViewState, it) },
                update = {
                    applyChartSettings(it,
                        motion, state, rangeState, data, metricSeries, scheme, axis, typeface, minValue, maxValue,
                        metrics, valueMap, previousPointInteractionKey, previousPointInteractionGeneration,
                        viewportAnimationGeneration, viewportAnimationState, renderedDataState,
                        renderedViewportState, renderedColorsState, pendingSelectionState, highlightState,
                        chartAnimation, chartWidthState, timeFormatter, asPercent, decimals, scale, locale,
                        renderedLayoutSignal,
                    )
                },
            )
            // The error message wins over the empty message. The empty text shows only once
            // loading has finished with no points, so it does not flash while data is still
            // arriving. Both are drawn centred on top of the chart inside the same Box.
            if (state.error) Column(modifier = Modifier.align(Alignment.Center).padding(BatterySpacing.normal)) {
                Text(stringResource(R.string.history_load_failed), color = scheme.error)
                TextButton(onClick = onRetry) { Text(stringResource(R.string.history_retry)) }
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
            modifier = Modifier.fillMaxWidth().padding(horizontal = BatterySpacing.normal, vertical = BatterySpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The label follows the same test as previousEnabled's first half. It reads "previous
            // point" while an earlier point exists and "pan left" otherwise. The click runs the
            // handler shared with the Left key.
            ChartIcon(R.drawable.ui_back, if (points.isNotEmpty() && selectedIndex != 0) R.string.history_previous_point else R.string.history_chart_pan_left, previousEnabled) {
                onStepBackward(selectedIndex, points, onViewportChange, state, onSelect,
                    motion, chartViewState, pendingSelectionState, viewportAnimationState,
                    viewportAnimationGeneration, chartWidthState)
            }
            // The polite live region makes screen readers announce the new readings when the
            // selection changes, without interrupting current speech.
            Column(
                modifier = Modifier.weight(1f).padding(horizontal = BatterySpacing.sm)
                    .markLiveRegion(),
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
                        val reading = fullscreenReading(state, readings, metric, selectedKey)
                        Text(metricLabel(metric) + ": " + historyValue(reading, metric, asPercent, locale, decimals), color = if (metric == state.metric) scheme.primary else scheme.tertiary, overflow = TextOverflow.Ellipsis, maxLines = 1, style = typography.labelLarge)
                    }
                    // selectedKey.time is read as epoch milliseconds and formatted with the
                    // selection formatter below the metric lines.
                    Text(selectionFormatter.format(Instant.ofEpochMilli(selectedKey.time)), color = scheme.onSurfaceVariant, overflow = TextOverflow.Ellipsis, maxLines = 1, style = typography.labelSmall)
                }
            }
            // The label switches between "next point" and "pan right" by the same rule as the back
            // button. The click uses the Right key's handler.
            ChartIcon(R.drawable.ui_forward, if (points.isNotEmpty() && selectedIndex != points.lastIndex) R.string.history_next_point else R.string.history_chart_pan_right, nextEnabled) {
                onStepForward(selectedIndex, points, onViewportChange, state, onSelect,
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
                    historyEventSummary(events, typography, scheme)
                }
            }
        }
    }
}

/**
 * Backward counterpart of onStepForward. It calls stepSelection with forward = false and ignores
 * the result.
 */
private fun onStepBackward(
    selectedIndex: Int,
    points: List<DetailedHistoryChartPoint>,
    onFullscreenRangeChange: (HistoryRangeState, Int) -> Unit,
    uiState: FullscreenChartUiState,
    updatePendingRange: (HistoryKey?, HistoryMetric?) -> Unit,
    motion: FullscreenChartMotion,
    pendingViewportVisibleStart: MutableState<LineChart?>,
    pendingViewportRange: MutableState<HistoryRangeState?>,
    pendingViewportVisibleEnd: MutableState<Boolean>,
    pendingKnownEnd: MutableIntState,
    pendingVisibleSignature: MutableIntState,
) {
    stepBackwardAction(
        selectedIndex = selectedIndex,
        points = points,
        onFullscreenRangeChange = onFullscreenRangeChange,
        uiState = uiState,
        updatePendingRange = updatePendingRange,
        motion = motion,
        pendingViewportRange = pendingViewportRange,
        pendingViewportVisibleStart = pendingViewportVisibleStart,
        pendingViewportVisibleEnd = pendingViewportVisibleEnd,
        pendingKnownEnd = pendingKnownEnd,
        pendingVisibleSignature = pendingVisibleSignature,
    )
}

/**
 * Same stepSelection call as stepForwardAction, but it ignores the Boolean result. This fits
 * callers that expect a Unit-returning handler, such as a click.
 */
private fun onStepForward(
    selectedIndex: Int,
    points: List<DetailedHistoryChartPoint>,
    onFullscreenRangeChange: (HistoryRangeState, Int) -> Unit,
    uiState: FullscreenChartUiState,
    updatePendingRange: (HistoryKey?, HistoryMetric?) -> Unit,
    motion: FullscreenChartMotion,
    pendingViewportVisibleStart: MutableState<LineChart?>,
    pendingViewportRange: MutableState<HistoryRangeState?>,
    pendingViewportVisibleEnd: MutableState<Boolean>,
    pendingKnownEnd: MutableIntState,
    pendingVisibleSignature: MutableIntState,
) {
    stepForwardAction(
        selectedIndex = selectedIndex,
        points = points,
        onFullscreenRangeChange = onFullscreenRangeChange,
        uiState = uiState,
        updatePendingRange = updatePendingRange,
        motion = motion,
        pendingViewportRange = pendingViewportRange,
        pendingViewportVisibleStart = pendingViewportVisibleStart,
        pendingViewportVisibleEnd = pendingViewportVisibleEnd,
        pendingKnownEnd = pendingKnownEnd,
        pendingVisibleSignature = pendingVisibleSignature,
    )
}

/**
 * One-time setup for a newly created LineChart. It stores the instance, installs the event-aware
 * x-axis renderer and the gesture listener, then switches off decorations and chooses the zoom and
 * axis behaviour.
 */
private fun configureChart(
    motion: FullscreenChartMotion,
    storedChart: MutableState<LineChart?>,
    chart: LineChart,
) {
    // The chart is stored in state first, so code outside the view factory (the viewport restore,
    // for example) can reach this instance.
    storedChart.value = chart
    chart.setRendererXAxis(FullscreenEventRenderer(chart))
    // With motion as the gesture listener, user drags and scales update motion, whose active flag
    // and revision the restore check reads.
    chart.onChartGestureListener = motion
    // An empty no-data text and a disabled no-data icon mean nothing placeholder-like is drawn
    // while the chart has no data.
    chart.setNoDataText("")
    chart.setNoDataIconEnabled(false)
    chart.description.isEnabled = false
    chart.legend.isEnabled = false
    chart.axisRight.isEnabled = false
    chart.setDrawGridBackgroundEnabled(false)
    // With pinch zoom off, the library scales each axis through its own gesture. X scaling and
    // double-tap zoom are then switched on explicitly.
    chart.setPinchZoomEnabled(false)
    chart.isDoubleTapToZoomEnabled = true
    chart.isScaleXEnabled = true
    // Highlight-per-drag lets the selected point follow a finger as it drags along the line.
    chart.isHighlightPerDragEnabled = true
    // Keeps the current scroll position and scale when the device rotates, instead of resetting
    // the viewport.
    chart.setKeepPositionOnRotation(true)
    chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
    chart.xAxis.setDrawGridLinesEnabled(false)
    chart.xAxis.setDrawAxisLineEnabled(false)
    // Shifts the first and last x labels inward so they are not clipped at the chart edges.
    chart.xAxis.setAvoidFirstLastClippingEnabled(true)
    chart.axisLeft.setDrawAxisLineEnabled(false)
    // Requests four labels on the left value axis. The right axis was disabled above, so this is
    // the only value scale.
    chart.axisLeft.setLabelCount(4)
    // Keeps at least 8 pixels of padding around the content area.
    chart.setMinOffset(8f)
}

/**
 * Stores the measured chart width, clamped to at least 1. A layout pass that reports width 0
 * stores 1, so the state never holds zero or a negative width.
 */
private fun updateChartWidth(
    rangeWidth: MutableIntState,
    size: IntSize,
) {
    rangeWidth.intValue = size.width.coerceAtLeast(1)
}

/**
 * Attaches four named accessibility actions to the chart: step the selection forward or back, and
 * pan the window forward or back. The labels arrive as already resolved strings because this is
 * not a composable. selectedIndex and points are captured when the modifier is built, so the
 * modifier must be rebuilt when they change. Each action returns the helper's Boolean, which tells
 * the accessibility service whether the action was handled.
 */
private fun Modifier.applyChartCustomActions(
    stepForward: String,
    stepBackward: String,
    panForward: String,
    panBackward: String,
    selectedIndex: Int,
    points: List<DetailedHistoryChartPoint>,
    onFullscreenRangeChange: (HistoryRangeState, Int) -> Unit,
    uiState: FullscreenChartUiState,
    updatePendingRange: (HistoryKey?, HistoryMetric?) -> Unit,
    motion: FullscreenChartMotion,
    pendingViewportVisibleStart: MutableState<LineChart?>,
    pendingViewportRange: MutableState<HistoryRangeState?>,
    pendingViewportVisibleEnd: MutableState<Boolean>,
    pendingKnownEnd: MutableIntState,
    pendingVisibleSignature: MutableIntState,
): Modifier =
    semantics {
        customActions = listOf(
            CustomAccessibilityAction(stepForward) {
                stepForwardAction(
                    selectedIndex,
                    points,
                    onFullscreenRangeChange,
                    uiState,
                    updatePendingRange,
                    motion,
                    pendingViewportRange,
                    pendingViewportVisibleStart,
                    pendingViewportVisibleEnd,
                    pendingKnownEnd,
                    pendingVisibleSignature,
                )
            },
            CustomAccessibilityAction(stepBackward) {
                stepBackwardAction(
                    selectedIndex,
                    points,
                    onFullscreenRangeChange,
                    uiState,
                    updatePendingRange,
                    motion,
                    pendingViewportRange,
                    pendingViewportVisibleStart,
                    pendingViewportVisibleEnd,
                    pendingKnownEnd,
                    pendingVisibleSignature,
                )
            },
            CustomAccessibilityAction(panForward) {
                // Panning uses only the viewport holders. Unlike stepping, it needs no selected
                // index, point list or onFullscreenRangeChange callback.
                panForwardAction(
                    uiState,
                    onFullscreenRangeChange,
                    motion,
                    pendingViewportRange,
                    pendingViewportVisibleStart,
                    pendingViewportVisibleEnd,
                    pendingKnownEnd,
                    pendingVisibleSignature,
                )
            },
            CustomAccessibilityAction(panBackward) {
                panBackwardAction(
                    uiState,
                    onFullscreenRangeChange,
                    motion,
                    pendingViewportRange,
                    pendingViewportVisibleStart,
                    pendingViewportVisibleEnd,
                    pendingKnownEnd,
                    pendingVisibleSignature,
                )
            },
        )
    }

/**
 * Steps the selection one point forward by calling stepSelection with forward = true. The Boolean
 * it returns becomes the accessibility action's result.
 */
private fun stepForwardAction(
    selectedIndex: Int,
    points: List<DetailedHistoryChartPoint>,
    onFullscreenRangeChange: (HistoryRangeState, Int) -> Unit,
    uiState: FullscreenChartUiState,
    updatePendingRange: (HistoryKey?, HistoryMetric?) -> Unit,
    motion: FullscreenChartMotion,
    pendingViewportRange: MutableState<HistoryRangeState?>,
    pendingViewportVisibleStart: MutableState<LineChart?>,
    pendingViewportVisibleEnd: MutableState<Boolean>,
    pendingKnownEnd: MutableIntState,
    pendingVisibleSignature: MutableIntState,
): Boolean = stepSelection(
    selectedIndex,
    points,
    onFullscreenRangeChange,
    uiState,
    updatePendingRange,
    motion,
    pendingViewportRange,
    pendingViewportVisibleStart,
    pendingViewportVisibleEnd,
    pendingKnownEnd,
    pendingVisibleSignature,
    earlier = false,
)

/**
 * Mirror of stepForwardAction with forward = false. Everything else passes through unchanged.
 */
private fun stepBackwardAction(
    selectedIndex: Int,
    points: List<DetailedHistoryChartPoint>,
    onFullscreenRangeChange: (HistoryRangeState, Int) -> Unit,
    uiState: FullscreenChartUiState,
    updatePendingRange: (HistoryKey?, HistoryMetric?) -> Unit,
    motion: FullscreenChartMotion,
    pendingViewportRange: MutableState<HistoryRangeState?>,
    pendingViewportVisibleStart: MutableState<LineChart?>,
    pendingViewportVisibleEnd: MutableState<Boolean>,
    pendingKnownEnd: MutableIntState,
    pendingVisibleSignature: MutableIntState,
): Boolean = stepSelection(
    selectedIndex,
    points,
    onFullscreenRangeChange,
    uiState,
    updatePendingRange,
    motion,
    pendingViewportRange,
    pendingViewportVisibleStart,
    pendingViewportVisibleEnd,
    pendingKnownEnd,
    pendingVisibleSignature,
    earlier = true,
)

/**
 * Moves the visible window forward by calling panWindow with forward = true. The result is
 * returned to the accessibility framework.
 */
private fun panForwardAction(
    uiState: FullscreenChartUiState,
    updatePendingRange: (HistoryRangeState, Int) -> Unit,
    motion: FullscreenChartMotion,
    pendingViewportRange: MutableState<HistoryRangeState?>,
    pendingViewportVisibleStart: MutableState<LineChart?>,
    pendingViewportVisibleEnd: MutableState<Boolean>,
    pendingKnownEnd: MutableIntState,
    pendingVisibleSignature: MutableIntState,
): Boolean = panWindow(
    uiState,
    updatePendingRange,
    motion,
    pendingViewportRange,
    pendingViewportVisibleStart,
    pendingViewportVisibleEnd,
    pendingKnownEnd,
    pendingVisibleSignature,
    earlier = false,
)

/**
 * Mirror of panForwardAction with forward = false.
 */
private fun panBackwardAction(
    uiState: FullscreenChartUiState,
    updatePendingRange: (HistoryRangeState, Int) -> Unit,
    motion: FullscreenChartMotion,
    pendingViewportRange: MutableState<HistoryRangeState?>,
    pendingViewportVisibleStart: MutableState<LineChart?>,
    pendingViewportVisibleEnd: MutableState<Boolean>,
    pendingKnownEnd: MutableIntState,
    pendingVisibleSignature: MutableIntState,
): Boolean = panWindow(
    uiState,
    updatePendingRange,
    motion,
    pendingViewportRange,
    pendingViewportVisibleStart,
    pendingViewportVisibleEnd,
    pendingKnownEnd,
    pendingVisibleSignature,
    earlier = true,
)

@Composable
private fun historyEventSummary(
    events: List<DetailedHistoryEvent>,
    typography: Typography,
    colors: ColorScheme,
) {
    // Code 2 counts as charging, 0 as discharging and -1 as calibration. Any other code is
    // ignored, and an empty list yields zeros. For example, code-2 events with counts 3 and 4 give
    // charging = 7.
    val charging = events
        .filter { it.code == 2 }
        .sumOf { it.count }
    val discharging = events
        .filter { it.code == 0 }
        .sumOf { it.count }
    val calibration = events
        .filter { it.code == -1 }
        .sumOf { it.count }
    Text(
        text = stringResource(R.string.history_event_counts, charging, discharging, calibration),
        modifier = Modifier.width(280.dp).padding(
            horizontal = BatterySpacing.normal,
            vertical = BatterySpacing.sm,
        ),
        color = colors.onSurfaceVariant,
        style = typography.bodySmall,
    )
}

// Legend entries: a colored sample line and the metric label with its unit.
@Composable
private fun FlowRowScope.metricLegend(
    metrics: List<HistoryMetric>,
    state: FullscreenChartUiState,
    colors: ColorScheme,
    temperatureFahrenheit: Boolean,
    typography: Typography,
) {
    metrics.forEach { metric ->
        val color = if (metric == state.metric) colors.primary else colors.tertiary
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(BatterySpacing.xs),
        ) {
            Canvas(Modifier.width(20.dp).height(12.dp)) {
                // The DrawScope receiver is passed explicitly because drawMetricBar takes the
                // scope as an argument.
                drawChartSeries(state, metric, color)
            }
            Text(
                text = "${metricLabel(metric)} (${historyUnit(metric, temperatureFahrenheit)})",
                color = color,
                style = typography.labelSmall,
            )
        }
    }
}
