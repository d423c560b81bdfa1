/*
 * Reads the battery current through BatteryManager, falling back to a privileged reading when the
 * platform value is missing or implausible, and holds the shared rules for microamp values:
 * validity, the user's multiplier, power and display formatting.
 */
package codes.swistak.batterymonitor.monitoring

import android.content.Context
import android.os.BatteryManager
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs

object BatteryCurrent {
    @Volatile
    private var appContext: Context? = null

    fun setContext(context: Context) {
        appContext = context.applicationContext ?: context
    }

    /**
     * Rejects the platform's "unsupported" markers (Int.MIN_VALUE, Long.MIN_VALUE) and magnitudes
     * above 100 A. The Java callers in this package use the module-mangled name.
     */
    @JvmName("isValidMicroAmps\$app")
    internal fun isValidMicroAmps(microAmps: Long): Boolean =
        microAmps != Long.MIN_VALUE && microAmps != Int.MIN_VALUE.toLong() && abs(microAmps) <= 100_000_000L

    /** Applies the user's multiplier (1, -1, 1000 or -1000) and converts to milliamps. */
    fun scaleMicroAmps(microAmps: Long, multiplier: Int): Double = microAmps * multiplier / 1_000.0

    fun powerWatts(voltageMillivolts: Int?, milliAmps: Double?): Double? {
        if (voltageMillivolts == null || milliAmps == null) return null
        return voltageMillivolts / 1_000.0 * (milliAmps / 1_000.0)
    }

    /** Whole milliamps, with one decimal below 100 mA. */
    fun formatMilliAmps(milliAmps: Double, locale: Locale): String =
        NumberFormat.getNumberInstance(locale).apply {
            maximumFractionDigits = if (abs(milliAmps) < 100.0) 1 else 0
            minimumFractionDigits = 0
        }.format(milliAmps)

    /**
     * The BatteryManager's CURRENT_AVERAGE when asked for and reported, else its CURRENT_NOW; null
     * when neither is available.
     */
    fun readBatteryManager(manager: BatteryManager?, preferAverage: Boolean): BatteryCurrentReading? {
        manager ?: return null
        return (if (preferAverage) readProperty(manager, true) else null) ?: readProperty(manager, false)
    }

    /** One BatteryManager read of CURRENT_NOW or CURRENT_AVERAGE; null when unavailable. */
    private fun readProperty(manager: BatteryManager, average: Boolean): BatteryCurrentReading? {
        val property = if (average) {
            BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE
        } else {
            BatteryManager.BATTERY_PROPERTY_CURRENT_NOW
        }
        val value = runCatching { manager.getLongProperty(property) }.getOrNull() ?: return null
        // A zero average is what devices without the property report.
        if (!isValidMicroAmps(value) || average && value == 0L) return null
        return BatteryCurrentReading(
            value,
            if (average) "BatteryManager / CURRENT_AVERAGE" else "BatteryManager / CURRENT_NOW",
            BatteryMeasurementTime.now(),
        )
    }

    /**
     * The current the screen shows: the BatteryManager value, or when that is missing the
     * privileged reading's value; privilegedRead is only called in that case.
     */
    fun readVisibleCurrent(
        preferAverage: Boolean,
        privilegedRead: () -> PrivilegedBatteryReading?,
    ): BatteryCurrentReading? {
        readBatteryManager(appContext?.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager, preferAverage)
            ?.let { return it }
        val reading = privilegedRead() ?: return null
        val (field, value) = if (preferAverage && reading.currentAverageUa != null) {
            "current_average" to reading.currentAverageUa
        } else {
            "current_now" to reading.currentNowUa
        }
        if (value == null || !isValidMicroAmps(value)) return null
        return BatteryCurrentReading(
            value,
            reading.fieldSources[field],
            reading.fieldMeasurementTimes[field] ?: BatteryMeasurementTime.now(),
        )
    }
}
