/*
 * Builds the overflow menu, the accessibility actions and the line-chart setup for the fullscreen
 * history chart, and formats its axis labels. Each menu entry and custom action follows the same
 * path: it closes the menu if there is one, then passes the caller's MutableState holders to a
 * shared helper (zoomViewport, fitViewport, stepSelection, panWindow or editChart). Because of
 * this, every viewport request ends up in the same pending-range state. configureChart stores the
 * chart and makes the motion object its gesture listener. Later, postViewportRestore queues
 * restoreViewportIfReady on the chart's view, and it restores the viewport only if the state it
 * captured still matches.
 */
package codes.swistak.batterymonitor.ui.history

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.logs.DetailedHistoryTimeAxis
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryRangeState
import codes.swistak.batterymonitor.ui.components.historyValue
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.compose.ChartState
import com.github.mikephil.charting.data.LineData
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

// Dropdown menu items, accessibility actions and chart setup helpers of the fullscreen chart.
@Composable
private fun ColumnScope.fullscreenChartMenuItems(
    compactControls: Boolean,
    settingsPointId: MutableState<String?>,
    uiState: FullscreenChartUiState,
    exportText: MutableState<String?>,
    importText: MutableState<String?>,
    settingsExportText: MutableState<String?>,
    settingsImportText: MutableState<String?>,
    shareLogText: MutableState<String?>,
    lineData: LineData?,
    motion: FullscreenChartMotion,
    chartState: ChartState,
    onFullscreenRangeChange: (HistoryRangeState, Boolean) -> Unit,
    menuOpen: MutableState<Boolean>,
    pendingViewportRange: MutableState<HistoryRangeState?>,
    pendingViewportVisibleStart: MutableState<Int?>,
    pendingViewportVisibleEnd: MutableState<Int?>,
    pendingViewportVisibleCount: MutableState<Int?>,
    pendingKnownEnd: MutableIntState,
    pendingVisibleSignature: MutableIntState,
) {
    // Settings and Chart scale appear only when controls are not compact. In compact mode the menu
    // shrinks to zoom in, zoom out and fit.
    if (!compactControls) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.settings)) },
            onClick = {
                openSettingsEditor(
                    menuOpen,
                    uiState,
                    settingsPointId,
                    exportText,
                    importText,
                    settingsExportText,
                    settingsImportText,
                    shareLogText,
                )
            },
        )
    }
    // Zoom and fit are disabled while lineData is null, because there is no chart content yet that
    // a viewport change could act on.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.zoom_in)) },
        onClick = {
            zoomInAction(
                menuOpen,
                motion,
                pendingViewportRange,
                pendingViewportVisibleStart,
            )
        },
        enabled = lineData != null,
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.zoom_out)) },
        onClick = {
            zoomOutAction(
                menuOpen,
                motion,
                pendingViewportRange,
                pendingViewportVisibleStart,
            )
        },
        enabled = lineData != null,
    )
    // Fit, unlike the zoom entries, passes every pending-viewport holder: range, visible start,
    // end and count, known end and signature. fitViewport can therefore reset all of them together
    // and also report a new range through onFullscreenRangeChange.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.fit_to_window)) },
        onClick = {
            fitAction(
                menuOpen,
                chartState,
                onFullscreenRangeChange,
                uiState,
                motion,
                pendingViewportRange,
                pendingViewportVisibleStart,
                pendingViewportVisibleEnd,
                pendingViewportVisibleCount,
                pendingKnownEnd,
                pendingVisibleSignature,
            )
        },
        enabled = lineData != null,
    )
    // The divider separates the scale editor from the viewport commands. The editor follows the
    // same compact-mode rule as Settings.
    if (!compactControls) {
        HorizontalDivider()
        DropdownMenuItem(
            text = { Text(stringResource(R.string.chart_scale)) },
            onClick = {
                openScaleEditor(
                    menuOpen,
                    uiState,
                    settingsPointId,
                    exportText,
                    importText,
                    settingsExportText,
                    settingsImportText,
                    shareLogText,
                )
            },
        )
    }
}

/**
 * Closes the menu, then opens the chart editor on its "settings" page. It passes the same text
 * holders as openScaleEditor; only the final tag differs.
 */
private fun openSettingsEditor(
    menuOpen: MutableState<Boolean>,
    uiState: FullscreenChartUiState,
    settingsPointId: MutableState<String?>,
    exportText: MutableState<String?>,
    importText: MutableState<String?>,
    settingsExportText: MutableState<String?>,
    settingsImportText: MutableState<String?>,
    shareLogText: MutableState<String?>,
) {
    // The menu flag is cleared before editChart runs, so the dropdown is closed on every path
    // through editChart.
    menuOpen.value = false
    editChart(
        uiState,
        settingsPointId,
        exportText,
        importText,
        settingsExportText,
        settingsImportText,
        shareLogText,
        "settings",
    )
}

/**
 * Closes the menu and zooms by 1.4f. The zoom-out factor is 0.7f, which is not the reciprocal (1.4
 * × 0.7 = 0.98). An in-then-out pair does not land exactly on the starting value if zoomViewport
 * multiplies by the factor.
 */
private fun zoomInAction(
    menuOpen: MutableState<Boolean>,
    motion: FullscreenChartMotion,
    pendingViewportRange: MutableState<HistoryRangeState?>,
    pendingViewportVisibleStart: MutableState<Int?>,
) {
    menuOpen.value = false
    zoomViewport(motion, pendingViewportRange, pendingViewportVisibleStart, 1.4f)
}

/**
 * Same flow as zoomInAction, with factor 0.7f. It writes into the same pending range and
 * visible-start holders.
 */
private fun zoomOutAction(
    menuOpen: MutableState<Boolean>,
    motion: FullscreenChartMotion,
    pendingViewportRange: MutableState<HistoryRangeState?>,
    pendingViewportVisibleStart: MutableState<Int?>,
) {
    menuOpen.value = false
    zoomViewport(motion, pendingViewportRange, pendingViewportVisibleStart, 0.7f)
}

/**
 * Closes the menu and hands all ten viewport arguments to fitViewport in the same order
 * fitViewport declares them.
 */
private fun fitAction(
    menuOpen: MutableState<Boolean>,
    chartState: ChartState,
    onFullscreenRangeChange: (HistoryRangeState, Boolean) -> Unit,
    uiState: FullscreenChartUiState,
    motion: FullscreenChartMotion,
    pendingViewportRange: MutableState<HistoryRangeState?>,
    pendingViewportVisibleStart: MutableState<Int?>,
    pendingViewportVisibleEnd: MutableState<Int?>,
    pendingViewportVisibleCount: MutableState<Int?>,
    pendingKnownEnd: MutableIntState,
    pendingVisibleSignature: MutableIntState,
) {
    menuOpen.value = false
    fitViewport(
        chartState,
        onFullscreenRangeChange,
        uiState,
        motion,
        pendingViewportRange,
        pendingViewportVisibleStart,
        pendingViewportVisibleEnd,
        pendingViewportVisibleCount,
        pendingKnownEnd,
        pendingVisibleSignature,
    )
}

/**
 * Closes the menu and opens the chart editor on its "scale" page, using the same text holders as
 * the settings entry.
 */
private fun openScaleEditor(
    menuOpen: MutableState<Boolean>,
    uiState: FullscreenChartUiState,
    settingsPointId: MutableState<String?>,
    exportText: MutableState<String?>,
    importText: MutableState<String?>,
    settingsExportText: MutableState<String?>,
    settingsImportText: MutableState<String?>,
    shareLogText: MutableState<String?>,
) {
    menuOpen.value = false
    editChart(
        uiState,
        settingsPointId,
        exportText,
        importText,
        settingsExportText,
        settingsImportText,
        shareLogText,
        "scale",
    )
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
    onFullscreenRangeChange: (HistoryRangeState, Boolean) -> Unit,
    uiState: FullscreenChartUiState,
    updatePendingRange: (HistoryRangeState?, Int?) -> Unit,
    motion: FullscreenChartMotion,
    pendingViewportRange: MutableState<HistoryRangeState?>,
    pendingViewportVisibleStart: MutableState<Int?>,
    pendingViewportVisibleEnd: MutableState<Int?>,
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
                    updatePendingRange,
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
                    updatePendingRange,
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
    onFullscreenRangeChange: (HistoryRangeState, Boolean) -> Unit,
    uiState: FullscreenChartUiState,
    updatePendingRange: (HistoryRangeState?, Int?) -> Unit,
    motion: FullscreenChartMotion,
    pendingViewportRange: MutableState<HistoryRangeState?>,
    pendingViewportVisibleStart: MutableState<Int?>,
    pendingViewportVisibleEnd: MutableState<Int?>,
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
    forward = true,
)

/**
 * Mirror of stepForwardAction with forward = false. Everything else passes through unchanged.
 */
private fun stepBackwardAction(
    selectedIndex: Int,
    points: List<DetailedHistoryChartPoint>,
    onFullscreenRangeChange: (HistoryRangeState, Boolean) -> Unit,
    uiState: FullscreenChartUiState,
    updatePendingRange: (HistoryRangeState?, Int?) -> Unit,
    motion: FullscreenChartMotion,
    pendingViewportRange: MutableState<HistoryRangeState?>,
    pendingViewportVisibleStart: MutableState<Int?>,
    pendingViewportVisibleEnd: MutableState<Int?>,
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
    forward = false,
)

/**
 * Moves the visible window forward by calling panWindow with forward = true. The result is
 * returned to the accessibility framework.
 */
private fun panForwardAction(
    uiState: FullscreenChartUiState,
    updatePendingRange: (HistoryRangeState?, Int?) -> Unit,
    motion: FullscreenChartMotion,
    pendingViewportRange: MutableState<HistoryRangeState?>,
    pendingViewportVisibleStart: MutableState<Int?>,
    pendingViewportVisibleEnd: MutableState<Int?>,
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
    forward = true,
)

/**
 * Mirror of panForwardAction with forward = false.
 */
private fun panBackwardAction(
    uiState: FullscreenChartUiState,
    updatePendingRange: (HistoryRangeState?, Int?) -> Unit,
    motion: FullscreenChartMotion,
    pendingViewportRange: MutableState<HistoryRangeState?>,
    pendingViewportVisibleStart: MutableState<Int?>,
    pendingViewportVisibleEnd: MutableState<Int?>,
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
    forward = false,
)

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
 * Maps a chart x value to epoch milliseconds through timeAxis.time, then formats that instant. The
 * formatter must carry a zone, because java.time throws when it formats date or time fields of an
 * Instant without one. The value and axis pair mirrors the arguments the chart library passes to
 * axis label formatters.
 */
private fun formatTimeLabel(
    formatter: DateTimeFormatter,
    timeAxis: DetailedHistoryTimeAxis,
    value: Float,
    axis: AxisBase,
): String = formatter.format(Instant.ofEpochMilli(timeAxis.time(value)))

/**
 * Converts a chart y value back to the metric's raw value with fullscreenRawValue, using the same
 * scale, decimals and volts-only flag, then renders it as a locale-aware string with historyValue.
 * Passing the same decimals to both calls keeps the label's precision consistent with the
 * conversion.
 */
private fun formatValueLabel(
    metric: HistoryMetric,
    showVoltsOnly: Boolean,
    decimals: Int,
    valueScale: ChartValueScale,
    locale: Locale,
    value: Float,
    axis: AxisBase,
): String = historyValue(
    fullscreenRawValue(value, metric, showVoltsOnly, decimals, valueScale),
    metric,
    showVoltsOnly,
    locale,
    decimals,
)

// Restores the viewport only while nothing has changed since the restore was scheduled.
private fun FullscreenChartMotion.restoreViewportIfReady(
    restoredRevision: Long,
    dataSignature: Long,
    dataRange: HistoryRangeState,
    viewportRange: HistoryRangeState,
    visibleCount: Int,
    lineData: LineData?,
    axisLabels: Map<Int, String>?,
    chart: LineChart,
    pendingScale: Float?,
    currentSignature: MutableLongState,
    currentRange: MutableState<HistoryRangeState?>,
    currentViewportRange: MutableState<HistoryRangeState?>,
    currentVisibleCount: MutableIntState,
    currentLineData: MutableState<LineData?>,
    currentAxisLabels: MutableState<Map<Int, String>?>,
    restorePending: MutableState<Boolean>,
    pendingScaleState: MutableState<Float?>,
    pendingViewportRange: MutableState<HistoryRangeState?>,
) {
    // Any difference cancels this restore. Cases include a gesture in progress, a revision that
    // has moved on, new data or labels, or a different range or visible count. lineData is
    // compared by reference, so even an equal but newly built LineData cancels it. The other
    // fields are compared by equals.
    if (
        active ||
        this.revision != restoredRevision ||
        currentSignature.longValue != dataSignature ||
        currentRange.value != dataRange ||
        currentViewportRange.value != viewportRange ||
        currentVisibleCount.intValue != visibleCount ||
        currentLineData.value !== lineData ||
        currentAxisLabels.value != axisLabels
    ) {
        return
    }
    // When no pending scale was recorded, the chart's current top y value from fullscreenChartTopY
    // is used, so the vertical extent stays as it is.
    restoreFullscreenViewport(
        chart,
        dataRange,
        viewportRange,
        pendingScale ?: fullscreenChartTopY(chart),
    )
    // Marks the restore as done for the caller and clears the pending scale and range. A later
    // call with the same inputs then falls back to the current top y value and has no pending
    // range to restore.
    restorePending.value = true
    pendingScaleState.value = null
    pendingViewportRange.value = null
}

/**
 * Defers the restore through View.post, so it runs on the UI thread after the current pass has
 * finished. restoreViewportIfReady then rechecks that nothing changed in between.
 */
private fun postViewportRestore(
    chart: LineChart,
    restoreViewport: () -> Unit,
) {
    chart.post { restoreViewport() }
}

/**
 * Same stepSelection call as stepForwardAction, but it ignores the Boolean result. This fits
 * callers that expect a Unit-returning handler, such as a click.
 */
private fun onStepForward(
    selectedIndex: Int,
    points: List<DetailedHistoryChartPoint>,
    onFullscreenRangeChange: (HistoryRangeState, Boolean) -> Unit,
    uiState: FullscreenChartUiState,
    updatePendingRange: (HistoryRangeState?, Int?) -> Unit,
    motion: FullscreenChartMotion,
    pendingViewportRange: MutableState<HistoryRangeState?>,
    pendingViewportVisibleStart: MutableState<Int?>,
    pendingViewportVisibleEnd: MutableState<Int?>,
    pendingKnownEnd: MutableIntState,
    pendingVisibleSignature: MutableIntState,
) {
    stepSelection(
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
        forward = true,
    )
}

/**
 * A polite live region makes accessibility services announce content changes after current speech
 * finishes, rather than interrupting it.
 */
private fun Modifier.markLiveRegion(): Modifier =
    semantics { liveRegion = LiveRegionMode.Polite }

/**
 * Backward counterpart of onStepForward. It calls stepSelection with forward = false and ignores
 * the result.
 */
private fun onStepBackward(
    selectedIndex: Int,
    points: List<DetailedHistoryChartPoint>,
    onFullscreenRangeChange: (HistoryRangeState, Boolean) -> Unit,
    uiState: FullscreenChartUiState,
    updatePendingRange: (HistoryRangeState?, Int?) -> Unit,
    motion: FullscreenChartMotion,
    pendingViewportRange: MutableState<HistoryRangeState?>,
    pendingViewportVisibleStart: MutableState<Int?>,
    pendingViewportVisibleEnd: MutableState<Int?>,
    pendingKnownEnd: MutableIntState,
    pendingVisibleSignature: MutableIntState,
) {
    stepSelection(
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
        forward = false,
    )
}

/**
 * Sets the shared announcing flag to true. disableAnnouncement below sets it back to false.
 */
private fun enableAnnouncement(announcing: MutableState<Boolean>) {
    announcing.value = true
}

private fun disableAnnouncement(announcing: MutableState<Boolean>) {
    announcing.value = false
}
