/*
 * Chooses the texts of the status notification from the notification settings: top_line and
 * bottom_line each show the time remaining, the status with its duration, the vital signs or
 * nothing; vital_signs_content and vital_signs_order pick the details; time_remaining_verbosity
 * and long_duration_format shape the remaining time; expanded_notification_details adds the
 * labelled multi-line text.
 */
package codes.swistak.batterymonitor.monitoring

import android.content.SharedPreferences
import android.content.res.Resources
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.common.DisplayStrings
import codes.swistak.batterymonitor.common.DurationFormatter
import codes.swistak.batterymonitor.common.operatingStatusLabel
import codes.swistak.batterymonitor.monitoring.notifications.RemainingTimeMessage
import codes.swistak.batterymonitor.settings.LongDurationFormat
import codes.swistak.batterymonitor.settings.SettingsContract
import codes.swistak.batterymonitor.settings.VitalSignsOrder
import codes.swistak.batterymonitor.settings.temperatureUnit
import java.util.Locale

/**
 * content builds the notification texts and iconText the status bar icon text. Both read their
 * settings from the SharedPreferences on every call, so a changed setting shows at the next
 * rebuild.
 */
internal object StatusNotificationText {
    /**
     * title comes from the top_line choice and text from the bottom_line choice. expanded is null
     * when expanded_notification_details is off.
     */
    data class Content(val title: String, val text: String, val expanded: String?)

    /** The values the texts are built from, taken from one processed battery observation. */
    data class Values(
        val info: BatteryInfo,
        val prediction: BatteryInfo.Prediction,
        val currentMicroAmps: Long?,
        val chargeMicroampHours: Long?,
        val statusSinceMillis: Long?,
        val nowMillis: Long,
    )

    /**
     * The duration format, the verbosity, the status line and the vital signs are each worked out
     * once here. Both lines and the expanded text then reuse them, so the same status string
     * appears in every place it is chosen.
     */
    fun content(resources: Resources, preferences: SharedPreferences, values: Values): Content {
        val format = LongDurationFormat.fromPreference(preferences.getString("long_duration_format", null))
        /**
         * The default comes from a string resource. The trailing elvis only covers the nullable
         * return type of getString.
         */
        val verbosity = preferences.getString(
            "time_remaining_verbosity",
            resources.getString(R.string.default_time_remaining_verbosity),
        ) ?: ""
        val status = statusLine(resources, values, format)
        /**
         * status is passed in so that the status_duration vital sign repeats the exact status line
         * and is not rebuilt.
         */
        val vitalSigns = vitalSigns(resources, preferences, values, status)
        /**
         * Maps a line setting to its text. Any value other than the three listed, including a
         * stored value this code does not know, gives an empty line. Lines use the non-expanded
         * remaining-time wording because expanded defaults to false here.
         */
        fun line(key: String, default: Int, expanded: Boolean = false): String =
            when (preferences.getString(key, resources.getString(default))) {
                "time_remaining" -> timeRemaining(resources, values, format, verbosity, expanded)
                "status" -> status
                "vital_signs" -> VitalSignsDetailsFormatter.collapsedLine(vitalSigns)
                else -> ""
            }
        /**
         * Expanded details default to on. The detailed text always uses the expanded
         * remaining-time wording, unlike the collapsed lines.
         */
        val expanded = if (preferences.getBoolean("expanded_notification_details", true)) {
            // health is clamped into 0..7 before formatting, so for example a reported 9 is passed
            // as 7.
            VitalSignsDetailsFormatter.detailedText(
                resources,
                timeRemaining(resources, values, format, verbosity, true),
                status,
                vitalSigns,
                values.info.health.coerceIn(0, 7),
            )
        } else null
        /**
         * The top line becomes the notification title and the bottom line its text.
         */
        return Content(
            line("top_line", R.string.default_top_line_content),
            line("bottom_line", R.string.default_bottom_line_content),
            expanded,
        )
    }

    /**
     * The text the status bar icon shows for icon_content (level, temperature, voltage, current,
     * charge or power), with its unit when show_icon_unit is on; a missing value is a dash.
     */
    fun iconText(resources: Resources, preferences: SharedPreferences, values: Values): String {
        // Units are shown unless show_icon_unit has been turned off.
        val unit = preferences.getBoolean("show_icon_unit", true)
        // The first configured locale sets the decimal separator, so 3850 mV can show as "3.85" or
        // "3,85".
        val locale: Locale = resources.configuration.locales[0]
        val info = values.info
        // A null value becomes an en dash with no unit. Otherwise the symbol is appended with no
        // space, e.g. 42 with "%" gives "42%".
        fun withUnit(value: String?, symbol: String) = value?.let { if (unit) it + symbol else it } ?: "\u2013"
        // Computed once because both the current and the power branches use it.
        val milliAmps = milliAmps(preferences, values)
        // An unset or unrecognised icon_content falls through to the battery level in percent.
        return when (preferences.getString("icon_content", resources.getString(R.string.default_icon_content))) {
            "temperature" -> {
                val fahrenheit = preferences.temperatureUnit(resources.getString(R.string.default_temperature_unit)).convertToFahrenheit
                // The temperature is read as tenths of a degree Celsius, e.g. 315 becomes 31.5.
                val celsius = info.temperature / 10.0
                // 31.5 °C in Fahrenheit is 88.7, which rounds to 89. When "temperature" is not
                // among the info's fieldSources the value is null, so the icon shows a dash.
                withUnit(Math.round(if (fahrenheit) celsius * 9 / 5 + 32 else celsius).toString().takeIf { "temperature" in info.fieldSources }, "\u00b0")
            }
            "voltage" -> withUnit(info.voltage?.let { String.format(locale, "%.2f", it / 1_000.0) }, "V")
            "current" -> withUnit(milliAmps?.let { Math.round(it).toString() }, "mA")
            "charge" -> withUnit(values.chargeMicroampHours?.let { (it / 1_000L).toString() }, "mAh")
            "power" -> withUnit(
                BatteryCurrent.powerWatts(info.voltage, milliAmps)?.let { String.format(locale, "%.1f", it) },
                "W",
            )
            else -> withUnit(info.percent.toString(), "%")
        }
    }

    /** The current in milliamps after the user's battery_current_multiplier; null when unknown. */
    private fun milliAmps(preferences: SharedPreferences, values: Values): Double? =
        values.currentMicroAmps?.let {
            // A missing or non-integer battery_current_multiplier counts as 1.
            BatteryCurrent.scaleMicroAmps(it, preferences.getString("battery_current_multiplier", "1")?.toIntOrNull() ?: 1)
        }

    /**
     * Cases are checked in order: full, then target reached, then no prediction, and only then a
     * formatted estimate. A full battery therefore wins over any prediction.
     */
    fun timeRemaining(
        resources: Resources,
        values: Values,
        format: LongDurationFormat,
        verbosity: String,
        expanded: Boolean,
    ): String {
        val prediction = values.prediction
        return when {
            // Status 5 is the BatteryManager code for a full battery.
            values.info.status == 5 -> resources.getString(R.string.status_fully_charged)
            // The message names the target percent that the prediction counted toward.
            prediction.targetReached -> resources.getString(R.string.current_target_reached, prediction.targetPercent)
            // Every prediction outcome other than PREDICTED shares one "no prediction" text. The
            // else branch passes charging as true only when the predictor's direction for the
            // status is 1.
            prediction.whatHappened != BatteryInfo.Prediction.PREDICTED -> resources.getString(R.string.current_no_prediction)
            else -> RemainingTimeMessage.format(
                resources,
                prediction.lastRTime.days,
                prediction.lastRTime.hours,
                prediction.lastRTime.minutes,
                BatteryPredictor.direction(values.info.status) == 1,
                format,
                verbosity,
                expanded,
            )
        }
    }

    /** "85% · Charging for 2 hours": the level, the status and how long it has lasted. */
    fun statusLine(resources: Resources, values: Values, format: LongDurationFormat): String {
        // A status with no known label falls back to the generic unknown label.
        val label = resources.getString(operatingStatusLabel(values.info.status) ?: R.string.status_unknown)
        // Gives whole hours since the status began, truncated. For example, 9,000,000 ms gives 2,
        // and 5,400,000 ms gives 1. A negative gap, such as a since time ahead of now, clamps to
        // 0, and a huge gap clamps to Int.MAX_VALUE.
        val hours = values.statusSinceMillis
            ?.let { ((values.nowMillis - it) / 3_600_000L).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt() }
        // Without a start time the bare label is used.
        val status = hours?.let { DurationFormatter.formatNotificationStatusDuration(resources, label, it, format) } ?: label
        // For example "85% · Charging for 2 hours".
        return "${values.info.percent}% · $status"
    }

    /**
     * Gives label-key and text pairs in the user's vital_signs_order. Only selected keys are kept,
     * and a key whose value is unknown is dropped.
     */
    fun vitalSigns(
        resources: Resources,
        preferences: SharedPreferences,
        values: Values,
        status: String,
    ): List<Pair<String, String>> {
        // The default set applies only when vital_signs_content was never saved.
        val selected = preferences.getStringSet("vital_signs_content", null) ?: SettingsContract.DEFAULT_VITAL_SIGNS_CONTENT
        val fahrenheit = preferences.temperatureUnit(resources.getString(R.string.default_temperature_unit)).convertToFahrenheit
        val locale: Locale = resources.configuration.locales[0]
        val milliAmps = milliAmps(preferences, values)
        // Order comes from the parsed order and selection from the set. mapNotNull drops any key
        // whose value is null, such as a missing voltage or a health index past the end of the
        // string array.
        return VitalSignsOrder.parse(preferences.getString("vital_signs_order", null))
            .filter { it in selected }
            .mapNotNull { key ->
                val value = when (key) {
                    "health" -> resources.getStringArray(R.array.notification_battery_health_values)
                        .getOrNull(values.info.health)
                    "temperature" -> values.info.takeIf { "temperature" in it.fieldSources }?.let { DisplayStrings.formatTemp(it.temperature, fahrenheit) }
                    "voltage" -> values.info.voltage?.let { DisplayStrings.formatVoltage(it) }
                    "current" -> milliAmps?.let { "${BatteryCurrent.formatMilliAmps(it, locale)}\u00a0mA" }
                    "charge" -> values.chargeMicroampHours?.let { "${DisplayStrings.formatChargeCompact(it)}\u00a0mAh" }
                    "status_duration" -> status
                    "power" -> BatteryCurrent.powerWatts(values.info.voltage, milliAmps)
                        ?.let { String.format(locale, "%.2f\u00a0W", it) }
                    else -> null
                }
                // The entry keeps its setting key as the first element.
                value?.let { key to it }
            }
    }
}
