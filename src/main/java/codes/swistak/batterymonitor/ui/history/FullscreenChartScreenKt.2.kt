/*
 * Lays out the toolbar of the fullscreen history chart and picks its controls from the width it is
 * given. The function holds no state of its own. Every popup, viewport, revision and menu flag is
 * a MutableState passed in by the caller, and each control hands the states it needs to a helper
 * lambda. The selectors read the shared popup mode through fullscreenChartScreenLambda55 to decide
 * whether they show as active. Controls that are hidden at narrow widths are reached through the
 * overflow dropdown instead, which gets the same states.
 */
package codes.swistak.batterymonitor.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.logs.HistoryRangeState
import codes.swistak.batterymonitor.ui.theme.BatterySpacing
import com.github.mikephil.charting.compose.ChartState
import com.github.mikephil.charting.data.LineData
import java.time.ZoneId

// Toolbar row of the fullscreen chart: back button, metric and comparison selectors, range control,
// zoom and reset icons, scale selector and the overflow menu.
@Composable
fun BoxWithConstraintsScope.fullscreenChartScreenLambda104_0(
    onBack: () -> Unit,
    data: LineData?,
    motion: FullscreenChartMotion,
    chartState: ChartState,
    onViewportChange: (Float, Float) -> Unit,
    uiState: FullscreenChartUiState,
    metricLabel: String,
    popupState: MutableState<*>,
    popupAnchorState: MutableState<*>,
    popupBoundsState: MutableState<*>,
    popupWidthState: MutableState<*>,
    popupHeightState: MutableState<*>,
    popupModeState: MutableState<String>,
    metricDescription: String,
    onRangeSelected: (HistoryRangeState, String) -> Unit,
    zoneId: ZoneId,
    viewportStartState: MutableState<*>,
    viewportEndState: MutableState<*>,
    viewportMinState: MutableState<*>,
    viewportMaxState: MutableState<*>,
    chartRevisionState: MutableIntState,
    dataRevisionState: MutableIntState,
    scaleLabel: String,
    scaleDescription: String,
    menuExpandedState: MutableState<Boolean>,
) {
    // Width in dp, corrected for the font scale, decides which controls fit into the row.
    val scaledWidth = maxWidth.value / LocalDensity.current.fontScale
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
                fullscreenChartScreenLambda55(popupModeState) == "metric",
                {
                    fullscreenChartScreenLambda104_0_0_0_0_0(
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
                fullscreenChartScreenLambda55(popupModeState) == "comparison",
                {
                    fullscreenChartScreenLambda104_0_0_1_1_0(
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
                    fullscreenChartScreenLambda104_0_0_2_0_0(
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
                fullscreenChartScreenLambda104_0_0_3_0(motion, viewportStartState, viewportEndState)
            }
            ChartIcon(R.drawable.ui_minus, R.string.history_chart_zoom_out, data != null) {
                fullscreenChartScreenLambda104_0_0_4_0(motion, viewportStartState, viewportEndState)
            }
            ChartIcon(R.drawable.ui_refresh, R.string.history_chart_reset, data != null) {
                // Reset gets more than zoom: onViewportChange, the viewport min and max, and both
                // revision counters.
                fullscreenChartScreenLambda104_0_0_5_0(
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
                    fullscreenChartScreenLambda55(popupModeState) == "scale",
                    {
                        fullscreenChartScreenLambda104_0_0_6_0_0(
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
                    fullscreenChartScreenLambda104_0_0_7_0_0(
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
                    fullscreenChartScreenLambda104_0_0_8_0_0(menuExpandedState)
                }
                // The expanded flag is read through fullscreenChartScreenLambda73. Dismissing the
                // menu hands menuExpandedState to its own helper.
                DropdownMenu(
                    fullscreenChartScreenLambda73(menuExpandedState),
                    { fullscreenChartScreenLambda104_0_0_8_1_0(menuExpandedState) },
                ) {
                    // The menu content gets showScale and data, so it can tell which actions are
                    // already on the row and whether the chart actions apply.
                    fullscreenChartScreenLambda104_0_0_8_2(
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
