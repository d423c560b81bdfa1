/*
 * Builds the text for the time left until the battery is charged or drained, from a
 * days/hours/minutes split. It first picks one of three unit layouts: rounded days and hours,
 * total hours plus minutes, or minutes alone. It then wraps that text in a charged string, a
 * mixed-units string, or a plural string keyed by the count of the leading unit.
 */
package codes.swistak.batterymonitor.monitoring.notifications

import android.content.res.Resources
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.common.DurationFormatter
import codes.swistak.batterymonitor.settings.LongDurationFormat

object RemainingTimeMessage {
    fun format(
        resources: Resources,
        days: Int,
        hours: Int,
        minutes: Int,
        charged: Boolean,
        format: LongDurationFormat,
        style: String,
        expanded: Boolean
    ): String {
        val totalHours = days * 24 + hours

        val remaining: String
        val pluralsRes: Int
        var quantity = minutes
        var mixedUnits = false

        // The days layout applies only when days > 0 and DAYS_AND_HOURS is chosen; otherwise days
        // fold into totalHours, so 1 day and 3 h becomes 27 hours.
        if (days > 0 && format == LongDurationFormat.DAYS_AND_HOURS) {
            val (visibleDays, visibleHours) = DurationFormatter.roundedDaysAndHours(days, hours, minutes)
            remaining = DurationFormatter.formatRoundedDaysAndHours(resources, days, hours, minutes)
            pluralsRes = R.plurals.notification_until_drained_days
            mixedUnits = visibleHours > 0
            // The plural count is the rounded day count, so the wording agrees with the number
            // actually shown rather than with the raw days.
            quantity = visibleDays
        } else if (totalHours > 0) {
            // "condensed" shortens only the hours and "verbose" lengthens only the minutes; any
            // other style uses long hours with medium minutes.
            val hoursRes = if (style == "condensed") R.plurals.n_hours_medium else R.plurals.n_hours_long
            val minutesRes = if (style == "verbose") R.plurals.n_minutes_long else R.plurals.n_minutes_medium

            remaining = (resources.getQuantityString(hoursRes, totalHours).format(totalHours) +
                    if (minutes > 0) resources.getQuantityString(minutesRes, minutes).format(minutes) else "").trimEnd()
            pluralsRes = R.plurals.notification_until_drained_hours
            // Minutes count as a second unit only when non-zero, so 2 h 0 min takes the plural
            // path with quantity 2.
            mixedUnits = minutes > 0
            quantity = totalHours
        } else {
            // Under an hour, quantity stays at minutes and mixedUnits stays false.
            remaining = resources.getQuantityString(R.plurals.n_minutes_long, minutes).format(minutes)
            pluralsRes = R.plurals.notification_until_drained_minutes
        }

        // The charged wording takes priority over both mixedUnits and pluralsRes.
        return if (charged) {
            resources.getString(R.string.notification_until_charged, remaining)
        } else if (mixedUnits) {
            resources.getString(
                if (expanded) {
                    R.string.notification_until_drained_mixed_expanded
                } else {
                    R.string.notification_until_drained_mixed
                },
                remaining
            )
        } else {
            resources.getQuantityString(pluralsRes, quantity, remaining)
        }
    }
}
