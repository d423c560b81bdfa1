/*
 * Picks the date-time format for time labels on a history axis from the span the axis covers: the
 * time of day within a day, weekday and time within a week, day and month within a year, and month
 * and year beyond. Patterns come from the locale's best pattern for each skeleton, and the
 * formatter carries the zone, so it formats Instants directly.
 */
package codes.swistak.batterymonitor.ui.components

import android.text.format.DateFormat
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.util.Locale

internal fun historyAxisFormatter(spanMillis: Long, locale: Locale, zone: ZoneId): DateTimeFormatter {
    val skeleton = when {
        spanMillis <= 86_400_000L -> "jm"
        spanMillis <= 7 * 86_400_000L -> "EEEjm"
        spanMillis <= 366 * 86_400_000L -> "MMMd"
        else -> "MMMy"
    }
    return DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, skeleton), locale)
        .withDecimalStyle(DecimalStyle.of(locale))
        .withZone(zone)
}
