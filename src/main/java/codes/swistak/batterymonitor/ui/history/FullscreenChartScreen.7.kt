/*
 * Supplies the fullscreen history chart's small Compose controls (radio menu rows, selector
 * surfaces, icon buttons, labels) and helpers that tie an MPAndroidChart LineChart's viewport to a
 * time window. fullscreenVisibleViewport turns the chart's visible X range into times, and
 * fullscreenCoordinatesNeedRebase checks that window against the rendered domain.
 * fullscreenChartTopY and restoreFullscreenViewport let a caller carry the zoom, left edge and top
 * Y value from one rendered domain to another.
 */
package codes.swistak.batterymonitor.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.logs.DetailedHistoryTimeAxis
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryRangeState
import codes.swistak.batterymonitor.ui.components.TooltipIconButton
import codes.swistak.batterymonitor.ui.theme.BatterySpacing
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.jobs.MoveViewJob
import com.github.mikephil.charting.utils.MPPointD

@Composable
fun ChartRadioItem(
    label: String,
    selected: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The RadioButton gets a null onClick, so only the menu row handles taps, and the row's own
    // semantics report the selection.
    DropdownMenuItem(
        text = { Text(label) },
        onClick = onClick,
        modifier = Modifier.semantics(mergeDescendants = false) {
            this.selected = selected
        },
        leadingIcon = {
            RadioButton(selected = selected, onClick = null, enabled = enabled)
        },
        enabled = enabled,
    )
}

@Composable
fun ChartSelector(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    checked: Boolean = false,
    stateDescription: String = label,
) {
    // Only selected reaches semantics; checked goes only to the content, so the two can differ.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = BatterySpacing.touch)
            .semantics(mergeDescendants = false) {
                this.stateDescription = stateDescription
                this.selected = selected
            },
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        chartSelectorRow(label = label, showPlus = checked)
    }
}

// True when the visible window left the rendered domain, its width no longer fits the
// rendered domain, or it came close to an inner edge of the rendered domain.
fun fullscreenCoordinatesNeedRebase(
    renderedDomain: HistoryRangeState,
    series: HistoryRangeState,
    visibleDomain: HistoryRangeState,
): Boolean {
    val windowDuration = visibleDomain.end - visibleDomain.start
    val renderedDuration = renderedDomain.end - renderedDomain.start
    // Rebase also happens when the window is under a tenth or over half the rendered width, or
    // nearer an inner edge than one window width. Example: rendered 0..1000 inside a larger
    // series, window 100..200: width 100 passes both width checks, and the start gap of 100 is not
    // under 100, so this returns false.
    return renderedDomain.start < series.start || renderedDomain.end > series.end ||
        visibleDomain.start < renderedDomain.start || visibleDomain.end > renderedDomain.end ||
        windowDuration < renderedDuration / 10 || windowDuration > renderedDuration / 2 ||
        (renderedDomain.start > series.start && visibleDomain.start - renderedDomain.start < windowDuration) ||
        (renderedDomain.end < series.end && renderedDomain.end - visibleDomain.end < windowDuration)
}

fun fullscreenVisibleViewport(
    chart: LineChart,
    renderedDomain: HistoryRangeState,
    series: HistoryRangeState,
): HistoryRangeState {
    val seriesAxis = DetailedHistoryTimeAxis(renderedDomain)
    // Start is clamped to series.start..series.end-1 and end to start+1..series.end, so the result
    // is at least one unit wide; coerceIn throws if the series is shorter than that.
    val rawStart = seriesAxis.time(chart.lowestVisibleX).coerceIn(
        series.start,
        series.end - 1,
    )
    val rawEnd = seriesAxis.time(chart.highestVisibleX).coerceIn(rawStart + 1, series.end)
    return HistoryRangeState(rawStart, rawEnd)
}

// Y value at the top edge of the chart's content area.
fun fullscreenChartTopY(chart: LineChart): Float {
    // The content area's top-left pixel is mapped through the left-axis transformer into chart
    // values, written into point.
    val point = MPPointD(0.0, 0.0)
    chart.getValuesByTouchPoint(
        chart.viewPortHandler.contentLeft,
        chart.viewPortHandler.contentTop,
        YAxis.AxisDependency.LEFT,
        point,
    )
    return point.y.toFloat()
}

fun restoreFullscreenViewport(
    chart: LineChart,
    renderedDomain: HistoryRangeState,
    visibleDomain: HistoryRangeState,
    topValueY: Float,
) {
    val seriesAxis = DetailedHistoryTimeAxis(renderedDomain)
    // Time spans are divided by 1000 here to match the seconds on the X axis.
    val visibleSeconds = (visibleDomain.end - visibleDomain.start) / 1000.0
    // X values are seconds, so this is the total scale that shows visibleDomain.
    chart.zoomToCenter(
        (chart.xAxis.axisRange / visibleSeconds).toFloat().coerceAtLeast(1f) / chart.viewPortHandler.scaleX,
        1f,
    )
    // Runs right away, after the zoom, so the left edge lands on visibleDomain.start at the new
    // width and the top edge at topValueY.
    MoveViewJob.getInstance(
        chart.viewPortHandler,
        seriesAxis.x(visibleDomain.start),
        topValueY,
        chart.getTransformer(YAxis.AxisDependency.LEFT),
        chart,
    ).run()
}

@Composable
fun ChartIcon(
    iconRes: Int,
    labelRes: Int,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val label = stringResource(labelRes)
    TooltipIconButton(
        tooltip = label,
        onClick = onClick,
        modifier = Modifier.size(BatterySpacing.touch),
        enabled = enabled,
    ) {
        chartIcon(iconRes, label)
    }
}

@Composable
fun primaryMetricLabel(metric: HistoryMetric): String =
    if (metric == HistoryMetric.LEVEL) stringResource(R.string.history_battery_level) else metricLabel(metric)

@Composable
fun scaleLabel(mode: ChartScaleMode): String = stringResource(
    when (mode) {
        ChartScaleMode.AUTOMATIC -> R.string.history_chart_scale_auto
        ChartScaleMode.FIXED -> R.string.history_chart_scale_fixed
        ChartScaleMode.MANUAL -> R.string.history_chart_scale_manual
    },
)

@Composable
private fun chartIcon(iconRes: Int, description: String) {
    Icon(
        painter = painterResource(iconRes),
        contentDescription = description,
        modifier = Modifier.size(24.dp),
    )
}

/**
 * A compact selector row: an optional plus icon, a single-line label, and a trailing down arrow.
 * Its text style comes from MaterialTheme rather than from a passed-in Typography.
 */
@Composable
private fun chartSelectorRow(label: String, showPlus: Boolean) {
    Row(
        Modifier.padding(horizontal = BatterySpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(BatterySpacing.xs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showPlus)
            // Both icons have a null contentDescription, so accessibility services skip them and
            // the label text carries the meaning.
            Icon(
                painterResource(R.drawable.ui_plus),
                contentDescription = null,
                Modifier.size(18.dp)
            )
        // weight(1f) gives the label all the width the icons leave. Together with maxLines = 1 and
        // an ellipsis, this keeps long labels from pushing the down arrow off the row.
        Text(
            label,
            Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelLarge
        )
        Icon(
            painterResource(R.drawable.ui_down),
            contentDescription = null,
            Modifier.size(18.dp)
        )
    }
}
