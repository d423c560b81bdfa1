/*
 * Converts alarm thresholds between their stored form and what the user reads and types. Stored
 * thresholds are whole percent for level alarms and tenths of a degree Celsius for temperature
 * alarms; the editor shows percent, or degrees in Celsius or Fahrenheit with one decimal, written
 * in the locale the draft was opened with. A draft is valid when its stored threshold parses and
 * lies inside the type's bounds.
 */
package codes.swistak.batterymonitor.ui.alarms

import android.icu.text.MeasureFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import codes.swistak.batterymonitor.alarms.ALARM_TYPES
import codes.swistak.batterymonitor.monitoring.notifications.NotificationChannels
import java.text.NumberFormat
import java.text.ParsePosition
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/** The string resource naming an alarm type, as its notification channel is named. */
fun alarmTypeLabel(type: String): Int = NotificationChannels.alarmDefinitions.getValue(type).name

private fun isTemperatureAlarm(type: String) = type.startsWith("temp_")

/** Tenths of a degree Celsius in the unit shown to the user, e.g. 375 gives 37.5 or 99.5. */
private fun displayedTemperature(tenthsCelsius: Int, fahrenheit: Boolean): Double =
    if (fahrenheit) 32 + (tenthsCelsius * 1.8).roundToInt() / 10.0 else tenthsCelsius / 10.0

/**
 * The type's bounds in the unit the editor shows: percent as stored, temperatures in whole
 * degrees, e.g. -50..100 in Celsius and -58..212 in Fahrenheit.
 */
fun alarmThresholdBounds(type: String, fahrenheit: Boolean): IntRange {
    val bounds = checkNotNull(ALARM_TYPES.single { it.type == type }.bounds)
    if (!isTemperatureAlarm(type)) return bounds
    return ceil(displayedTemperature(bounds.first, fahrenheit)).toInt()..floor(displayedTemperature(bounds.last, fahrenheit)).toInt()
}

fun validAlarmDraft(draft: AlarmDraft): Boolean {
    val bounds = ALARM_TYPES.firstOrNull { it.type == draft.type }?.bounds ?: return false
    return draft.threshold.toIntOrNull()?.let { it in bounds } == true
}

/** The draft's stored threshold as the editor shows it; an unparsable threshold gives "". */
fun alarmThresholdInput(draft: AlarmDraft, fahrenheit: Boolean, locale: Locale): String {
    val threshold = draft.threshold.toIntOrNull() ?: return ""
    if (!isTemperatureAlarm(draft.type)) return NumberFormat.getIntegerInstance(locale).apply { isGroupingUsed = false }.format(threshold)
    return NumberFormat.getNumberInstance(locale).apply {
        isGroupingUsed = false
        maximumFractionDigits = 1
    }.format(displayedTemperature(threshold, fahrenheit))
}

/**
 * Parses typed text into the stored threshold, or null when it is not a number. Percent takes
 * whole numbers only; temperatures take one decimal in the draft's locale or with a dot, and are
 * converted back to tenths of a degree Celsius.
 */
fun parseAlarmThreshold(type: String, input: String, fahrenheit: Boolean, locale: Locale): Int? {
    val text = input.trim()
    if (text.isEmpty()) return null
    if (!isTemperatureAlarm(type)) return text.toIntOrNull()
    val position = ParsePosition(0)
    val value = NumberFormat.getNumberInstance(locale).apply { isGroupingUsed = false }.parse(text, position)
        ?.takeIf { position.index == text.length }?.toDouble()
        ?: text.toDoubleOrNull()
        ?: return null
    if (value.isNaN() || value.isInfinite()) return null
    return if (fahrenheit) ((value - 32) * 10 / 1.8).roundToInt() else (value * 10).roundToInt()
}

/** A threshold as the alarm list shows it, e.g. "80%" or "37.5°C". */
fun alarmThresholdLabel(type: String, threshold: Int, fahrenheit: Boolean, locale: Locale): String =
    if (isTemperatureAlarm(type)) {
        MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.SHORT).format(
            Measure(displayedTemperature(threshold, fahrenheit), if (fahrenheit) MeasureUnit.FAHRENHEIT else MeasureUnit.CELSIUS),
        )
    } else {
        NumberFormat.getPercentInstance(locale).format(threshold / 100.0)
    }
