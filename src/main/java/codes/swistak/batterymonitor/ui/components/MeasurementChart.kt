/*
 * A compact line chart of one metric of a HistoryChartModel over the model's range: the value
 * scale and its grid lines come from historyChartScale, gaps between logging segments break the
 * line (a segment of one point is a dot), and a selected time is marked. When interactive, a tap
 * selects the point nearest in time and reports its time.
 */
package codes.swistak.batterymonitor.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import codes.swistak.batterymonitor.logs.HistoryChartModel
import codes.swistak.batterymonitor.logs.HistoryMetric
import java.text.NumberFormat
import kotlin.math.abs

@Composable
internal fun MeasurementChart(
    model: HistoryChartModel,
    metric: HistoryMetric,
    fahrenheit: Boolean,
    modifier: Modifier = Modifier,
    interactive: Boolean = false,
    selectedTimestamp: Long? = null,
    onPointSelected: (Long) -> Unit = {},
    decimalGridLabels: Boolean = false,
    height: Dp = 56.dp,
    currentMultiplier: Int = 1,
) {
    val series = model.series[metric]
    val line = MaterialTheme.colorScheme.primary
    val grid = MaterialTheme.colorScheme.outlineVariant
    val mark = MaterialTheme.colorScheme.tertiary
    val locale = LocalConfiguration.current.locales[0]
    val points = series?.points.orEmpty().filter { it.value != null }
    val scale = remember(series, metric, fahrenheit, currentMultiplier) {
        series?.let { historyChartScale(it, metric, fahrenheit, currentMultiplier) }
    }
    val start = model.range.start
    // An open end (the range runs to now) is drawn up to the newest point.
    val end = if (model.range.end == Long.MAX_VALUE) (points.maxOfOrNull { it.key.time } ?: start + 1) else model.range.end
    val span = (end - start).coerceAtLeast(1L).toFloat()
    Box(modifier.fillMaxWidth().height(height)) {
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(height)
                .then(
                    if (interactive && points.isNotEmpty()) {
                        Modifier.pointerInput(points, start, span) {
                            detectTapGestures { offset ->
                                val time = start + (offset.x / size.width * span).toLong()
                                onPointSelected(points.minBy { abs(it.key.time - time) }.key.time)
                            }
                        }
                    } else {
                        Modifier
                    },
                ),
        ) {
            val low = scale?.minimum ?: 0.0
            val high = scale?.maximum ?: 1.0
            fun x(time: Long) = (time - start) / span * size.width
            fun y(value: Double) = (size.height * (1 - (value - low) / (high - low))).toFloat()
            scale?.ticks?.filterNotNull()?.forEach { tick ->
                drawLine(grid, Offset(0f, y(tick)), Offset(size.width, y(tick)), 1.dp.toPx())
            }
            val path = Path()
            var previousSegment: Long? = null
            points.forEachIndexed { index, point ->
                val px = x(point.key.time)
                val py = y(chartValue(point.value!!, metric, fahrenheit, currentMultiplier))
                if (point.segment != previousSegment) path.moveTo(px, py) else path.lineTo(px, py)
                // A segment of one point has no line: it is drawn as a dot.
                if (point.segment != previousSegment && points.getOrNull(index + 1)?.segment != point.segment) {
                    drawCircle(line, 2.dp.toPx(), Offset(px, py))
                }
                previousSegment = point.segment
            }
            drawPath(path, line, style = Stroke(2.dp.toPx()))
            selectedTimestamp?.takeIf { it in start..end }?.let {
                drawLine(mark, Offset(x(it), 0f), Offset(x(it), size.height), 1.dp.toPx())
            }
        }
        // The highest and lowest grid values label the scale.
        if (decimalGridLabels && scale != null) {
            val format = remember(locale) { NumberFormat.getNumberInstance(locale).apply { maximumFractionDigits = 1 } }
            Text(format.format(scale.maximum), Modifier.align(Alignment.TopEnd), style = MaterialTheme.typography.labelSmall)
            Text(format.format(scale.minimum), Modifier.align(Alignment.BottomEnd), style = MaterialTheme.typography.labelSmall)
        }
    }
}
