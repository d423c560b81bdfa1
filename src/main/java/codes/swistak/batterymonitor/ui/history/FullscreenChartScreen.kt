/*
 * Turns per-metric history models into MPAndroidChart line data for a fullscreen chart, and draws
 * a small sample of how a series looks. fullscreenLineData maps each point's time through
 * DetailedHistoryTimeAxis for the chosen range, and its value through fullscreenChartValue. The
 * primary metric uses filled circles or solid lines, and the secondary metric uses outlined
 * circles or dashed lines, both in the data sets and in drawChartSeries.
 */
package codes.swistak.batterymonitor.ui.history

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import codes.swistak.batterymonitor.logs.DetailedHistoryChartModel
import codes.swistak.batterymonitor.logs.DetailedHistoryTimeAxis
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryRangeState
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet

private fun DrawScope.drawChartSeries(
    state: FullscreenChartUiState,
    metric: HistoryMetric,
    color: Color,
) {
    // POINTS style draws one circle at the canvas centre; other styles draw a line across the
    // middle.
    if (state.style == ChartDrawingStyle.POINTS) {
        // The selected metric gets a filled circle, and any other metric gets a 1.5 dp ring.
        if (metric == state.metric) {
            drawCircle(color = color, radius = 3.dp.toPx())
        } else {
            drawCircle(color = color, radius = 3.dp.toPx(), style = Stroke(width = 1.5.dp.toPx()))
        }
    } else {
        drawLine(
            color = color,
            start = Offset(0f, size.height / 2f),
            end = Offset(size.width, size.height / 2f),
            strokeWidth = 2.dp.toPx(),
            pathEffect = if (metric != state.metric) PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 3.dp.toPx())) else null,
        )
    }
}

// One data set per segment of each metric; the secondary metric uses the right axis and a dashed line.
fun fullscreenLineData(
    chartMap: Map<HistoryMetric, DetailedHistoryChartModel>,
    metric: HistoryMetric,
    secondaryMetric: HistoryMetric?,
    range: HistoryRangeState,
    style: ChartDrawingStyle,
    scale: ChartValueScale,
    showMinimum: Boolean,
    maxWatts: Int,
    pointBudget: Int,
): LineData {
    // Throws IllegalArgumentException when both metrics match; a null secondary always passes.
    require(secondaryMetric != metric)
    val timeAxis = DetailedHistoryTimeAxis(range)
    val sets = listOfNotNull(metric, secondaryMetric).flatMap { series ->
        val model = chartMap[series] ?: return@flatMap emptyList()
        // Null values are dropped, and each segment becomes its own data set, so segments are
        // never joined by a line.
        model.points.filter { it.value != null }.groupBy { it.segment }.values.map { segmentPoints ->
            val entries = segmentPoints.map { point ->
                Entry(
                    timeAxis.x(point.key.time),
                    fullscreenChartValue(point.value!!, series, showMinimum, maxWatts, scale).toFloat(),
                    null,
                    point.key,
                )
            }
            LineDataSet(entries, series.name).apply {
                axisDependency = if (series == metric) YAxis.AxisDependency.LEFT else YAxis.AxisDependency.RIGHT
                lineWidth = 2f
                mode = LineDataSet.Mode.LINEAR
                setDrawValuesEnabled(false)
                // Circles are shown in POINTS style, for one-point segments that would draw
                // nothing, and for small raw models: with pointBudget 1000, that means count 100
                // or less.
                setDrawCirclesEnabled(style == ChartDrawingStyle.POINTS || segmentPoints.size == 1 || (model.raw && model.count <= pointBudget / 10))
                setDrawCircleHoleEnabled(series != metric && style == ChartDrawingStyle.POINTS)
                // With pointBudget 1000, models up to 250 points get radius 2.5 and larger ones
                // get 1.5.
                circleRadius = if (model.count <= pointBudget / 4) 2.5f else 1.5f
                circleHoleRadius = circleRadius / 2f
                setDrawHighlightCircleEnabled(true)
                setHighlightCircleRadius(4f)
                setHorizontalHighlightIndicatorEnabled(false)
                if (series != metric) enableDashedLine(7f, 4f, 0f)
                if (style == ChartDrawingStyle.POINTS) {
                    // Colour 0 is fully transparent ARGB, which hides the line.
                    setColor(0)
                }
            }
        }
    }
    return LineData(*sets.toTypedArray())
}
