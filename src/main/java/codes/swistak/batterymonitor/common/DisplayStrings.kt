/*
 * Translates a numeric battery status code into a string resource ID from R$string so a label can
 * be shown. Codes 0 through 5 map to five labels, and everything else gives no label. The
 * DisplayStrings object formats times, temperatures, voltages and charges for display and holds the
 * health and plug labels of the resources registered with setResources.
 */
package codes.swistak.batterymonitor.common

import android.content.Context
import android.content.res.Resources
import android.text.format.DateFormat
import codes.swistak.batterymonitor.R
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Maps an Android BatteryManager status to the corresponding string resource.
 *
 * @param status Android BatteryManager status code.
 * @return string resource ID for the provided status, or null if the status is unrecognized.
 */
fun operatingStatusLabel(status: Int): Int? =
    // For example, status 3 returns status_discharging, and status 6 or any negative code
    // reaches default.
    when (status) {
        // 0 is shown as discharging as well.
        0, 3 -> R.string.status_discharging
        1 -> R.string.status_unknown
        2 -> R.string.status_charging
        4 -> R.string.status_not_charging
        5 -> R.string.status_fully_charged
        else -> null
    }

object DisplayStrings {
    @Volatile
    private var resources: Resources? = null

    /** Labels indexed by BatteryManager health code; empty until resources are registered. */
    val healths: List<String>
        get() = resources?.getStringArray(R.array.healths)?.toList().orEmpty()

    /** Labels indexed by BatteryManager plug type; empty until resources are registered. */
    val pluggeds: List<String>
        get() = resources?.getStringArray(R.array.pluggeds)?.toList().orEmpty()

    fun setResources(resources: Resources) {
        this.resources = resources
    }

    /** Clock time in the user's 12/24-hour format, optionally with seconds, in [timeZone]. */
    fun formatTime(
        context: Context,
        date: Date,
        seconds: Boolean = false,
        timeZone: TimeZone = TimeZone.getDefault(),
    ): String {
        val locale = context.resources.configuration.locales[0]
        val skeleton = (if (DateFormat.is24HourFormat(context)) "Hm" else "hm") + if (seconds) "s" else ""
        return SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, skeleton), locale)
            .apply { this.timeZone = timeZone }
            .format(date)
    }

    /** Temperature with its unit; null when the reading is missing. */
    fun formatTemp(tenthsCelsius: Int?, fahrenheit: Boolean): String? =
        tenthsCelsius?.let { formatTemp(it, fahrenheit, true, Locale.getDefault()) }

    fun formatTemp(tenthsCelsius: Int, fahrenheit: Boolean, withUnit: Boolean, locale: Locale): String {
        val celsius = tenthsCelsius / 10.0
        val value = if (fahrenheit) celsius * 9.0 / 5.0 + 32.0 else celsius
        val text = NumberFormat.getNumberInstance(locale).apply {
            minimumFractionDigits = 1
            maximumFractionDigits = 1
        }.format(value)
        return if (withUnit) "$text\u00A0${if (fahrenheit) "°F" else "°C"}" else text
    }

    /** Volts with the unit; null for a missing (non-positive) reading. */
    fun formatVoltage(millivolts: Int): String? =
        millivolts.takeIf { it > 0 }?.let { formatVoltage(it, Locale.getDefault()) }

    fun formatVoltage(millivolts: Int, locale: Locale): String =
        NumberFormat.getNumberInstance(locale).apply {
            minimumFractionDigits = 2
            maximumFractionDigits = 3
        }.format(millivolts / 1_000.0) + "\u00A0V"

    /** Whole milliamp-hours from microamp-hours, grouped for the locale. */
    fun formatChargeCompact(microampHours: Long): String =
        NumberFormat.getIntegerInstance(Locale.getDefault()).format(microampHours / 1_000L)
}
