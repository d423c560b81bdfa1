/*
 * Value and window rules of the fullscreen chart. Chart y values are the metric's chart value
 * (chartValue: temperature unit and current multiplier applied), or its base-10 logarithm on a
 * logarithmic scale; fullscreenRawValue turns a y value back into the logged value, using that
 * chartValue is linear in the logged value. A logarithmic scale is available only when every shown
 * metric's values are above zero. Viewports are kept inside the loaded range with their width.
 */
package codes.swistak.batterymonitor.ui.history

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.logs.DetailedHistoryBounds
import codes.swistak.batterymonitor.logs.DetailedHistoryChartModel
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryPoint
import codes.swistak.batterymonitor.logs.HistoryRangeState
import codes.swistak.batterymonitor.logs.HistorySeries
import codes.swistak.batterymonitor.ui.components.HistoryChartScale
import codes.swistak.batterymonitor.ui.components.chartValue
import codes.swistak.batterymonitor.ui.components.historyChartScale
import kotlin.math.log10
import kotlin.math.pow

/** A point of a detailed chart model, the same value the logs' models hold. */
typealias DetailedHistoryChartPoint = HistoryPoint

fun fullscreenChartValue(
    value: Double,
    metric: HistoryMetric,
    fahrenheit: Boolean,
    currentMultiplier: Int,
    scale: ChartValueScale,
): Double {
    val chart = chartValue(value, metric, fahrenheit, currentMultiplier)
    return if (scale == ChartValueScale.LOGARITHMIC) log10(chart) else chart
}

/** The logged value whose chart y value is [y]; the inverse of fullscreenChartValue. */
fun fullscreenRawValue(
    y: Float,
    metric: HistoryMetric,
    fahrenheit: Boolean,
    currentMultiplier: Int,
    scale: ChartValueScale,
): Double {
    val chart = if (scale == ChartValueScale.LOGARITHMIC) 10.0.pow(y.toDouble()) else y.toDouble()
    val offset = chartValue(0.0, metric, fahrenheit, currentMultiplier)
    val slope = chartValue(1.0, metric, fahrenheit, currentMultiplier) - offset
    return if (slope == 0.0) chart else (chart - offset) / slope
}

/**
 * True when every metric has a known extent (its bounds over the range, else its loaded model's)
 * whose chart values are all above zero. A negative current multiplier flips the sign, so both
 * ends are checked.
 */
internal fun fullscreenLogAvailable(
    metrics: List<HistoryMetric>,
    boundsByMetric: Map<HistoryMetric, DetailedHistoryBounds?>,
    fahrenheit: Boolean,
    currentMultiplier: Int,
    models: Map<HistoryMetric, DetailedHistoryChartModel>,
): Boolean = metrics.all { metric ->
    val bounds = boundsByMetric[metric]
    val min = bounds?.min ?: models[metric]?.min
    val max = bounds?.max ?: models[metric]?.max
    min != null && max != null &&
        listOf(min, max).all { chartValue(it, metric, fahrenheit, currentMultiplier) > 0.0 }
}

/**
 * The value axis of one metric. The automatic scale follows the values in view (falling back to
 * the range's); the fixed and manual scales start from the whole range's values, so panning keeps
 * the axis still. On a logarithmic scale the ends are the logarithms of the linear scale's ends,
 * with the lower end kept above zero.
 */
internal fun fullscreenYBounds(
    metric: HistoryMetric,
    scaleMode: ChartScaleMode,
    visibleMin: Double?,
    visibleMax: Double?,
    rangeMin: Double?,
    rangeMax: Double?,
    fahrenheit: Boolean,
    currentMultiplier: Int,
    valueScale: ChartValueScale,
): HistoryChartScale {
    val useVisible = scaleMode == ChartScaleMode.AUTOMATIC && visibleMin != null && visibleMax != null
    val min = if (useVisible) visibleMin else rangeMin ?: visibleMin
    val max = if (useVisible) visibleMax else rangeMax ?: visibleMax
    val linear = historyChartScale(HistorySeries(emptyList(), min, max), metric, fahrenheit, currentMultiplier)
    if (valueScale == ChartValueScale.LINEAR) return linear
    val values = listOfNotNull(min, max).map { chartValue(it, metric, fahrenheit, currentMultiplier) }.filter { it > 0.0 }
    val low = log10(values.minOrNull() ?: 1.0)
    val high = log10(values.maxOrNull() ?: 10.0)
    val minimum = kotlin.math.floor(low * 10.0) / 10.0
    val maximum = maxOf(kotlin.math.ceil(high * 10.0) / 10.0, minimum + 0.1)
    return HistoryChartScale(minimum, maximum, listOf(minimum, (minimum + maximum) / 2.0, maximum))
}

/**
 * The desired viewport moved and narrowed as needed to lie inside the range, keeping its width
 * where the range allows; it is at least one millisecond wide.
 */
fun boundedChartViewport(range: HistoryRangeState, desiredViewport: HistoryRangeState): HistoryRangeState {
    val rangeWidth = range.end - range.start
    val width = (desiredViewport.end - desiredViewport.start).coerceIn(1L, rangeWidth)
    val start = desiredViewport.start.coerceIn(range.start, range.end - width)
    return HistoryRangeState(start, start + width)
}

/** A window as wide as [viewport], centred on [time] as far as this range allows. */
fun HistoryRangeState.fullscreenViewportAround(viewport: HistoryRangeState, time: Long): HistoryRangeState {
    val width = viewport.end - viewport.start
    val start = time - width / 2
    return boundedChartViewport(this, HistoryRangeState(start, start + width))
}

@Composable
fun metricLabel(metric: HistoryMetric): String = stringResource(
    when (metric) {
        HistoryMetric.LEVEL -> R.string.history_metric_level
        HistoryMetric.TEMPERATURE -> R.string.current_temperature
        HistoryMetric.VOLTAGE -> R.string.current_voltage
        HistoryMetric.CURRENT -> R.string.history_metric_current
        HistoryMetric.POWER -> R.string.battery_power
        HistoryMetric.REMAINING_CHARGE -> R.string.remaining_charge
    },
)
