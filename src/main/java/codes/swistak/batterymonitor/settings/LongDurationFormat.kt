/*
 * How long durations are written: split into days and hours, or kept as hours and minutes. The
 * stored long_duration_format value picks one; anything else gives days and hours.
 */
package codes.swistak.batterymonitor.settings

enum class LongDurationFormat(val preferenceValue: String) {
    DAYS_AND_HOURS("days_and_hours"),
    HOURS_AND_MINUTES("hours_and_minutes");

    companion object {
        fun fromPreference(value: String?): LongDurationFormat =
            entries.firstOrNull { it.preferenceValue == value } ?: DAYS_AND_HOURS
    }
}
