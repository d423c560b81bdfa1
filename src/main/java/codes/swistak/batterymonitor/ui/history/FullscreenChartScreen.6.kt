/*
 * Builds the overflow menu, the accessibility actions and the line-chart setup for the fullscreen
 * history chart, and formats its axis labels. Each menu entry and custom action follows the same
 * path: it closes the menu if there is one, then passes the caller's MutableState holders to a
 * shared helper (zoomViewport, fitViewport, stepSelection, panWindow or editChart). Because of
 * this, every viewport request ends up in the same pending-range state. configureChart stores the
 * chart and makes the motion object its gesture listener. Later, postViewportRestore queues
 * restoreViewportIfReady on the chart's view, and it restores the viewport only if the state it
 * captured still matches.
 *
 * The menu items now stand in FullscreenChartScreenKt.2.kt with the toolbar, the accessibility
 * actions, step and pan helpers, configureChart and updateChartWidth in FullscreenChartScreenKt.kt
 * with the chart body, and the label formatters and restoreViewportIfReady in
 * FullscreenChartScreenKt.3.kt beside applyChartSettings.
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

/**
 * Defers the restore through View.post, so it runs on the UI thread after the current pass has
 * finished. restoreViewportIfReady then rechecks that nothing changed in between.
 */
internal fun postViewportRestore(
    chart: LineChart,
    restoreViewport: () -> Unit,
) {
    chart.post { restoreViewport() }
}

/**
 * A polite live region makes accessibility services announce content changes after current speech
 * finishes, rather than interrupting it.
 */
internal fun Modifier.markLiveRegion(): Modifier =
    semantics { liveRegion = LiveRegionMode.Polite }

/**
 * Sets the shared announcing flag to true. disableAnnouncement below sets it back to false.
 */
private fun enableAnnouncement(announcing: MutableState<Boolean>) {
    announcing.value = true
}

private fun disableAnnouncement(announcing: MutableState<Boolean>) {
    announcing.value = false
}
