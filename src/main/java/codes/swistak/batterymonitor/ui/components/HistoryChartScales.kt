/*
 * Builds the value scale of a history chart from a series' minimum and maximum in chart units
 * (chartValue: the temperature unit and current multiplier applied): the ends are widened to
 * multiples of a round step so about four steps cover the data, and the ticks are those multiples.
 * Battery level stays within 0..100. A series without values gets 0..1 in its unit.
 */
package codes.swistak.batterymonitor.ui.components

import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistorySeries
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

internal fun historyChartScale(
    series: HistorySeries,
    metric: HistoryMetric,
    fahrenheit: Boolean,
    currentMultiplier: Int,
): HistoryChartScale {
    val values = listOfNotNull(series.min, series.max).ifEmpty { series.points.mapNotNull { it.value } }
        .map { chartValue(it, metric, fahrenheit, currentMultiplier) }
    var low = values.minOrNull() ?: 0.0
    var high = values.maxOrNull() ?: 1.0
    // A flat series gets one unit (or a tenth of its size) of room on each side.
    if (high - low < 1e-9) {
        val room = maxOf(kotlin.math.abs(high) / 10.0, if (metric == HistoryMetric.LEVEL) 1.0 else 0.1)
        low -= room
        high += room
    }
    val step = historyScaleStep((high - low) / 4.0)
    var minimum = floor(low / step) * step
    var maximum = ceil(high / step) * step
    if (metric == HistoryMetric.LEVEL) {
        minimum = minimum.coerceIn(0.0, 99.0)
        maximum = maximum.coerceIn(minimum + 1.0, 100.0)
    }
    val ticks = generateSequence(minimum) { it + step }.takeWhile { it <= maximum + step / 1_000.0 }.take(64)
        .map<Double, Double?> { it }.toList()
    return HistoryChartScale(minimum, maximum, ticks)
}

/** The round step (1, 2, 2.5 or 5 times a power of ten) no smaller than raw. */
private fun historyScaleStep(raw: Double): Double {
    val magnitude = 10.0.pow(floor(log10(raw)))
    return listOf(1.0, 2.0, 2.5, 5.0, 10.0).first { it * magnitude >= raw * (1 - 1e-9) } * magnitude
}
