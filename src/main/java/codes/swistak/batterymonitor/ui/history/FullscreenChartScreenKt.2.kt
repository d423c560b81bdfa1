/*
 * Lays out the toolbar of the fullscreen history chart and picks its controls from the width it is
 * given. The function holds no state of its own. Every popup, viewport, revision and menu flag is
 * a MutableState passed in by the caller, and each control hands the states it needs to a helper
 * lambda. The selectors read the shared popup mode from popupState to decide
 * whether they show as active. Controls that are hidden at narrow widths are reached through the
 * overflow dropdown instead, which gets the same states.
 * The menu items and the editor, zoom and fit helpers the controls call follow the toolbar in this
 * file.
 *
 * The popup states are, in order, the open editor ("metric", "comparison", "scale" or "settings")
 * and the drafts of the metric, the comparison, the scale mode, the drawing style and the value
 * scale. The viewport states are the pending viewport, the chart view, the viewport-ready flag and
 * the pending top value, then the request counter and the chart width.
 */
package codes.swistak.batterymonitor.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryRangeState
import codes.swistak.batterymonitor.ui.theme.BatterySpacing
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.compose.ChartState
import com.github.mikephil.charting.data.LineData
import java.time.ZoneId

// Toolbar row of the fullscreen chart: back button, metric and comparison selectors, range control,
// zoom and reset icons, scale selector and the overflow menu.
@Composable
internal fun chartContent(
    onBack: () -> Unit,
    data: LineData?,
    motion: FullscreenChartMotion,
    chartState: ChartState,
    onViewportChange: (HistoryRangeState, Int) -> Unit,
    uiState: FullscreenChartUiState,
    metricLabel: String,
    popupState: MutableState<String?>,
    popupAnchorState: MutableState<HistoryMetric?>,
    popupBoundsState: MutableState<HistoryMetric?>,
    popupWidthState: MutableState<ChartScaleMode?>,
    popupHeightState: MutableState<ChartDrawingStyle?>,
    popupModeState: MutableState<ChartValueScale?>,
    metricDescription: String,
    onRangeSelected: (HistoryRangeState, String) -> Unit,
    zoneId: ZoneId,
    viewportStartState: MutableState<HistoryRangeState?>,
    viewportEndState: MutableState<LineChart?>,
    viewportMinState: MutableState<Boolean>,
    viewportMaxState: MutableState<Float?>,
    chartRevisionState: MutableIntState,
    dataRevisionState: MutableIntState,
    scaleLabel: String,
    scaleDescription: String,
    menuExpandedState: MutableState<Boolean>,
    scope: BoxWithConstraintsScope,
) {
    // Width in dp, corrected for the font scale, decides which controls fit into the row.
    val scaledWidth = scope.maxWidth.value / LocalDensity.current.fontScale
    // Zoom needs at least 800 scaled dp. For example, maxWidth 900 dp at fontScale 1.2 gives 750,
    // so the zoom icons are hidden and the overflow menu is shown instead.
    val showZoom = scaledWidth >= 800f
    // Scale needs at least 640 scaled dp. Between 640 and 800 the scale selector, the settings
    // icon and the overflow menu all appear together.
    val showScale = scaledWidth >= 640f
    Row(
        Modifier.fillMaxWidth().heightIn(min = BatterySpacing.touch),
        horizontalArrangement = Arrangement.spacedBy(BatterySpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back is always enabled, whatever the data state.
        ChartIcon(R.drawable.ui_back, R.string.nav_up, true, onBack)
        Box(Modifier.weight(1f)) {
            // Metric, comparison, scale and settings all pass the same seven popup states to their
            // helpers, so they share one popup. The mode string the helper stores decides which
            // selector shows as active.
            ChartSelector(
                metricLabel,
                popupState.value == "metric",
                {
                    editMetricChart(
                        uiState, popupState, popupAnchorState, popupBoundsState,
                        popupWidthState, popupHeightState, popupModeState,
                    )
                },
                false,
                metricDescription,
            )
        }
        Box(Modifier.weight(1f)) {
            // With no comparison set, the label falls back to the generic compare text. The fourth
            // argument is true only in that case, while the metric selector always passes false.
            val compareLabel = uiState.comparison?.let { metricLabel(it) }
                ?: stringResource(R.string.history_chart_compare)
            ChartSelector(
                compareLabel,
                popupState.value == "comparison",
                {
                    editComparisonChart(
                        uiState, popupState, popupAnchorState, popupBoundsState,
                        popupWidthState, popupHeightState, popupModeState,
                    )
                },
                uiState.comparison == null,
            )
        }
        // The range control gets weight 1.2 against 1 for each selector. With only the three
        // weighted boxes, that gives it 1.2 of 3.2 shares, about 37.5% of the width left over by
        // the fixed-size items.
        Box(Modifier.weight(1.2f)) {
            // A new HistoryUiState is built from range and rangeLabel on each recomposition. A
            // selection passes the chart, motion, viewport bounds and chart revision along with
            // the chosen range and label.
            HistoryRangeControl(
                HistoryUiState(uiState.range, uiState.rangeLabel),
                { range: HistoryRangeState, label: String ->
                    fitScreenAndNotify(
                        chartState, onRangeSelected, motion, viewportStartState, viewportEndState,
                        viewportMinState, viewportMaxState, chartRevisionState, range, label,
                    )
                },
                zoneId,
                true,
            )
        }
        if (showZoom) {
            // The zoom buttons are disabled while data is null, and they only receive motion and
            // the viewport start and end.
            ChartIcon(R.drawable.ui_plus, R.string.history_chart_zoom_in, data != null) {
                zoomIn(motion, viewportStartState, viewportEndState)
            }
            ChartIcon(R.drawable.ui_minus, R.string.history_chart_zoom_out, data != null) {
                zoomOut(motion, viewportStartState, viewportEndState)
            }
            ChartIcon(R.drawable.ui_refresh, R.string.history_chart_reset, data != null) {
                // Reset gets more than zoom: onViewportChange, the viewport min and max, and both
                // revision counters.
                fitToViewport(
                    chartState, onViewportChange, uiState, motion, viewportStartState, viewportEndState,
                    viewportMinState, viewportMaxState, chartRevisionState, dataRevisionState,
                )
            }
        }
        if (showScale) {
            // The scale selector takes a fixed 104 dp, so it does not share the weighted space.
            Box(Modifier.width(104.dp)) {
                ChartSelector(
                    scaleLabel,
                    popupState.value == "scale",
                    {
                        editScaleChart(
                            uiState, popupState, popupAnchorState, popupBoundsState,
                            popupWidthState, popupHeightState, popupModeState,
                        )
                    },
                    false,
                    scaleDescription,
                )
            }
        }
        // This Box is always emitted, even when showScale is false and it stays empty.
        Box {
            if (showScale) {
                ChartIcon(R.drawable.ui_settings, R.string.history_chart_settings, true) {
                    editSettingsChart(
                        uiState, popupState, popupAnchorState, popupBoundsState,
                        popupWidthState, popupHeightState, popupModeState,
                    )
                }
            }
        }
        // The overflow menu appears only below the zoom threshold, so its items can stand in for
        // the hidden zoom, reset and scale controls.
        if (!showZoom) {
            Box {
                ChartIcon(R.drawable.ui_more, R.string.history_chart_more, true) {
                    openSettings(menuExpandedState)
                }
                // The expanded flag is read from menuExpandedState. Dismissing the
                // menu hands menuExpandedState to its own helper.
                DropdownMenu(
                    menuExpandedState.value,
                    { closeSettings(menuExpandedState) },
                ) {
                    // The menu content gets showScale and data, so it can tell which actions are
                    // already on the row and whether the chart actions apply.
                    fullscreenChartMenuItems(
                        showScale, popupState, uiState, popupAnchorState, popupBoundsState,
                        popupWidthState, popupHeightState, popupModeState, data, motion, chartState,
                        onViewportChange, menuExpandedState, viewportStartState, viewportEndState,
                        viewportMinState, viewportMaxState, chartRevisionState, dataRevisionState,
                    )
                }
            }
        }
    }
}

// Dropdown menu items, accessibility actions and chart setup helpers of the fullscreen chart.
@Composable
private fun ColumnScope.fullscreenChartMenuItems(
    compactControls: Boolean,
    settingsPointId: MutableState<String?>,
    uiState: FullscreenChartUiState,
    exportText: MutableState<HistoryMetric?>,
    importText: MutableState<HistoryMetric?>,
    settingsExportText: MutableState<ChartScaleMode?>,
    settingsImportText: MutableState<ChartDrawingStyle?>,
    shareLogText: MutableState<ChartValueScale?>,
    lineData: LineData?,
    motion: FullscreenChartMotion,
    chartState: ChartState,
    onFullscreenRangeChange: (HistoryRangeState, Int) -> Unit,
    menuOpen: MutableState<Boolean>,
    pendingViewportRange: MutableState<HistoryRangeState?>,
    pendingViewportVisibleStart: MutableState<LineChart?>,
    pendingViewportVisibleEnd: MutableState<Boolean>,
    pendingViewportVisibleCount: MutableState<Float?>,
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
    exportText: MutableState<HistoryMetric?>,
    importText: MutableState<HistoryMetric?>,
    settingsExportText: MutableState<ChartScaleMode?>,
    settingsImportText: MutableState<ChartDrawingStyle?>,
    shareLogText: MutableState<ChartValueScale?>,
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
    pendingViewportVisibleStart: MutableState<LineChart?>,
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
    pendingViewportVisibleStart: MutableState<LineChart?>,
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
    onFullscreenRangeChange: (HistoryRangeState, Int) -> Unit,
    uiState: FullscreenChartUiState,
    motion: FullscreenChartMotion,
    pendingViewportRange: MutableState<HistoryRangeState?>,
    pendingViewportVisibleStart: MutableState<LineChart?>,
    pendingViewportVisibleEnd: MutableState<Boolean>,
    pendingViewportVisibleCount: MutableState<Float?>,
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
    exportText: MutableState<HistoryMetric?>,
    importText: MutableState<HistoryMetric?>,
    settingsExportText: MutableState<ChartScaleMode?>,
    settingsImportText: MutableState<ChartDrawingStyle?>,
    shareLogText: MutableState<ChartValueScale?>,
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
    motionScale: MutableState<HistoryRangeState?>,
    motionOffset: MutableState<LineChart?>,
    fitRequested: MutableState<Boolean>,
    pendingZoom: MutableState<Float?>,
    zoomRevisionFlag: MutableIntState,
    selectedRange: HistoryRangeState,
    subtitle: String,
) {
        // Motion is stopped first so that no running animation overrides the fit.
        stopNativeMotion(motionOffset, motion, motionScale)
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
    motionScale: MutableState<HistoryRangeState?>,
    motionOffset: MutableState<LineChart?>,
) = zoomViewport(motion, motionScale, motionOffset, 1.4f)

private fun zoomOut(
    motion: FullscreenChartMotion,
    motionScale: MutableState<HistoryRangeState?>,
    motionOffset: MutableState<LineChart?>,
) = zoomViewport(motion, motionScale, motionOffset, 0.7f)

/**
 * Unlike fitScreenAndNotify, this passes both revision counters through to fitViewport.
 */
private fun fitToViewport(
    chartState: ChartState,
    onRangeChanged: (HistoryRangeState, Int) -> Unit,
    uiState: FullscreenChartUiState,
    motion: FullscreenChartMotion,
    motionScale: MutableState<HistoryRangeState?>,
    motionOffset: MutableState<LineChart?>,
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
