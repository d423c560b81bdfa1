/*
 * Turns history values, given in the display units of HistoryMetric.value (percent, degrees
 * Celsius, volts, milliamperes, watts, milliampere-hours), into what charts and labels show: the
 * temperature in the chosen unit, and current and power with the user's current multiplier (its
 * sign and scale), plus the unit and a formatted text.
 */
package codes.swistak.batterymonitor.ui.components

import codes.swistak.batterymonitor.logs.HistoryMetric
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs

/** A value in chart units; for example 30.0 °C gives 86.0 with [fahrenheit]. */
internal fun chartValue(value: Double, metric: HistoryMetric, fahrenheit: Boolean, currentMultiplier: Int = 1): Double =
    when (metric) {
        HistoryMetric.TEMPERATURE -> if (fahrenheit) value * 9.0 / 5.0 + 32.0 else value
        HistoryMetric.CURRENT, HistoryMetric.POWER -> value * currentMultiplier
        else -> value
    }

internal fun historyUnit(metric: HistoryMetric, fahrenheit: Boolean): String = when (metric) {
    HistoryMetric.LEVEL -> "%"
    HistoryMetric.TEMPERATURE -> if (fahrenheit) "°F" else "°C"
    HistoryMetric.VOLTAGE -> "V"
    HistoryMetric.CURRENT -> "mA"
    HistoryMetric.POWER -> "W"
    HistoryMetric.REMAINING_CHARGE -> "mAh"
}

/**
 * The value in chart units with its unit, e.g. "85%", "31.2 °C", "4.012 V", "-350 mA", "1.42 W";
 * a missing value gives "–". Current keeps one decimal below 100 mA.
 */
internal fun historyValue(
    value: Double?,
    metric: HistoryMetric,
    fahrenheit: Boolean,
    locale: Locale,
    currentMultiplier: Int = 1,
): String {
    if (value == null) return "–"
    val shown = chartValue(value, metric, fahrenheit, currentMultiplier)
    val (minimumDigits, maximumDigits) = when (metric) {
        HistoryMetric.LEVEL, HistoryMetric.REMAINING_CHARGE -> 0 to 0
        HistoryMetric.TEMPERATURE -> 1 to 1
        HistoryMetric.VOLTAGE -> 2 to 3
        HistoryMetric.CURRENT -> if (abs(shown) < 100.0) 0 to 1 else 0 to 0
        HistoryMetric.POWER -> 2 to 2
    }
    val text = NumberFormat.getNumberInstance(locale).apply {
        minimumFractionDigits = minimumDigits
        maximumFractionDigits = maximumDigits
    }.format(shown)
    val unit = historyUnit(metric, fahrenheit)
    return if (metric == HistoryMetric.LEVEL) "$text$unit" else "$text\u00A0$unit"
}
