/*
 * Turns durations into localized text using string and plural resources as format patterns.
 * formatCompact splits milliseconds into hours, minutes and seconds. formatShort splits minutes,
 * optionally into days. formatNotificationStatusDuration reuses formatShort once a day split
 * applies.
 */
package codes.swistak.batterymonitor.common

import android.content.res.Resources
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.settings.LongDurationFormat
import java.util.Locale

object DurationFormatter {
    fun formatCompact(
        locale: Locale,
        durationMillis: Long,
        stringResource: (Int) -> String,
    ): String {
        // Negatives clamp to zero and sub-second parts are dropped; 3725000 ms gives 3725 s, so 1
        // h, 2 min, 5 s.
        val totalSeconds = (durationMillis / 1000L).coerceAtLeast(0L)
        val hours = totalSeconds / 3600L
        val minutes = (totalSeconds % 3600L) / 60L
        val seconds = totalSeconds % 60L

        val parts = mutableListOf<String>()
        if (hours > 0) {
            parts.add(String.format(locale, stringResource(R.string.unit_hours), hours))
        }
        if (minutes > 0) {
            parts.add(String.format(locale, stringResource(R.string.unit_minutes), minutes))
        }
        // Guarantees a seconds part when everything is zero, so the result is never empty.
        if (seconds > 0 || parts.isEmpty()) {
            parts.add(String.format(locale, stringResource(R.string.unit_seconds), seconds))
        }
        return parts.joinToString(" ")
    }

    internal fun roundedDaysAndHours(days: Int, hours: Int, minutes: Int): Pair<Int, Int> {
        // Thirty minutes or more rounds up one hour; 1 d 23 h 45 min gives 48 h, returned as (2,
        // 0).
        val roundedHours = days * 24 + hours + if (minutes >= 30) 1 else 0
        return roundedHours / 24 to roundedHours % 24
    }

    fun formatRoundedDaysAndHours(resources: Resources, days: Int, hours: Int, minutes: Int): String {
        val (wholeDays, remainingHours) = roundedDaysAndHours(days, hours, minutes)
        // Each plural form is chosen by its own count.
        return resources.getQuantityString(R.plurals.n_days, wholeDays).format(wholeDays) +
            resources.getQuantityString(R.plurals.n_hours, remainingHours).format(remainingHours)
    }

    fun formatShort(
        resources: Resources,
        totalMinutes: Int,
        format: LongDurationFormat,
    ): String {
        val safe = totalMinutes.coerceAtLeast(0)
        val hours = safe / 60
        val minutes = safe % 60

        // For 1530 minutes: 25 h 30 min becomes 1 day, 1 hour, 30 minutes, with zero parts
        // omitted. Otherwise the plural path always shows hours and minutes, even at zero.
        if (format == LongDurationFormat.DAYS_AND_HOURS && hours >= 24) {
            val days = hours / 24
            val remainingHours = hours % 24
            val parts = mutableListOf<String>()
            parts.add(resources.getString(R.string.unit_days).format(days))
            if (remainingHours > 0) {
                parts.add(resources.getString(R.string.unit_hours).format(remainingHours))
            }
            if (minutes > 0) {
                parts.add(resources.getString(R.string.unit_minutes).format(minutes))
            }
            return parts.joinToString(" ")
        } else {
            return resources.getQuantityString(R.plurals.n_hours_short, hours).format(hours) +
                   resources.getQuantityString(R.plurals.n_minutes_short, minutes).format(minutes)
        }
    }

    fun formatNotificationStatusDuration(
        resources: Resources,
        status: String,
        hours: Int,
        format: LongDurationFormat,
    ): String = if (format == LongDurationFormat.DAYS_AND_HOURS && hours >= 24) {
        // Hours are converted to minutes so formatShort takes its day path; 50 h gives 3000 min,
        // then 2 days 2 hours.
        resources.getString(
            R.string.notification_status_duration,
            status,
            formatShort(resources, hours * 60, format),
        )
    } else {
        // Hours are passed before status, matching the plural pattern's argument order.
        resources.getQuantityString(R.plurals.notification_status_duration_hours, hours)
            .format(hours, status)
    }
}
