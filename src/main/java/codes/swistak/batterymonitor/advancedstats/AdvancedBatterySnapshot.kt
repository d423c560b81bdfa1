/*
 * One collection of battery readings as the collector left it. fields holds the normalized values
 * under the keys below (level in percent, status/health/plugged as BatteryManager codes,
 * temperature in tenths of a degree Celsius, voltage in millivolts, charges in microamp-hours,
 * currents in microamps), fieldSources and fieldTimes tell where and when each value was read,
 * raw keeps each source's unprocessed text, checks records per source when it was read and whether
 * that read failed, and supplies lists the kernel power-supply nodes that were found. It crosses
 * process boundaries as a Bundle (the Shizuku user service).
 */
package codes.swistak.batterymonitor.advancedstats

import android.os.Bundle
import codes.swistak.batterymonitor.monitoring.BatteryMeasurementTime

data class AdvancedBatterySnapshot internal constructor(
    /** How the values were read: [ACCESS_APP], [ACCESS_ROOT] or [ACCESS_SHIZUKU]. */
    val accessMethod: String,
    val uid: Int,
    val capturedAt: BatteryMeasurementTime,
    val fields: Map<String, String>,
    val fieldSources: Map<String, String>,
    val fieldTimes: Map<String, BatteryMeasurementTime>,
    val raw: Map<String, String>,
    internal val checks: Map<String, DiagnosticCheck> = emptyMap(),
    val supplies: List<BatterySupply> = emptyList(),
) {
    fun hasStats(): Boolean = fields.isNotEmpty()

    fun int(key: String): Int? = fields[key]?.toIntOrNull()

    fun long(key: String): Long? = fields[key]?.toLongOrNull()

    /** The check of the source [key] was read from, if that source was checked. */
    internal fun checkFor(key: String): DiagnosticCheck? =
        fieldSources[key]?.substringBefore(SourceSeparator)?.let(checks::get)

    /**
     * Keeps the previous values of every source whose read failed this time, marked as retained,
     * so one failed read does not blank the rows it fed.
     */
    fun retainFrom(previous: AdvancedBatterySnapshot?): AdvancedBatterySnapshot {
        previous ?: return this
        val failed = checks.filterValues { it.failed }.keys
        if (failed.isEmpty()) return this
        val kept = previous.fields.keys.filter { key ->
            key !in fields && previous.fieldSources[key]?.substringBefore(SourceSeparator) in failed
        }
        if (kept.isEmpty()) return this
        return copy(
            fields = fields + kept.associateWith { previous.fields.getValue(it) },
            fieldSources = fieldSources + kept.mapNotNull { key -> previous.fieldSources[key]?.let { key to it } },
            fieldTimes = fieldTimes + kept.mapNotNull { key -> previous.fieldTimes[key]?.let { key to it } },
            checks = checks.mapValues { (source, check) -> if (source in failed) check.copy(retained = true) else check },
        )
    }

    fun toBundle(): Bundle = Bundle().apply {
        putString("access", accessMethod)
        putInt("uid", uid)
        putBundle("captured", capturedAt.toBundle())
        putBundle("fields", fields.toStringBundle())
        putBundle("sources", fieldSources.toStringBundle())
        putBundle("times", Bundle().apply { fieldTimes.forEach { (key, time) -> putBundle(key, time.toBundle()) } })
        putBundle("raw", raw.toStringBundle())
        putBundle("checks", Bundle().apply {
            checks.forEach { (key, check) ->
                putBundle(key, check.time.toBundle().apply {
                    putBoolean("failed", check.failed)
                    putBoolean("retained", check.retained)
                })
            }
        })
        putParcelableArrayList("supplies", ArrayList(supplies.map { it.toBundle() }))
    }

    companion object {
        const val ACCESS_APP = "app"
        const val ACCESS_ROOT = "root"
        const val ACCESS_SHIZUKU = "shizuku"

        /** Separates the source (a check key) from the item read in it, as in "dumpsys battery / level". */
        const val SourceSeparator = " / "

        const val LEVEL = "level"
        const val STATUS = "status"
        const val HEALTH = "health"
        const val PLUGGED = "plugged"
        const val TEMPERATURE = "temperature"
        const val VOLTAGE = "voltage"
        const val TECHNOLOGY = "technology"
        const val PRESENT = "present"
        const val CHARGE_COUNTER = "charge_counter"
        const val CURRENT_NOW = "current_now"
        const val CURRENT_AVERAGE = "current_average"
        const val ENERGY_COUNTER = "energy_counter"
        const val CYCLE_COUNT = "cycle_count"
        const val CHARGE_FULL = "charge_full"
        const val CHARGE_FULL_DESIGN = "charge_full_design"
        const val CHARGE_TYPE = "charge_type"
        const val MAX_CHARGING_CURRENT = "max_charging_current"
        const val MAX_CHARGING_VOLTAGE = "max_charging_voltage"
        const val INPUT_CURRENT_LIMIT = "input_current_limit"
        const val CHARGE_TIME_REMAINING = "charge_time_remaining"

        /** Null for a missing Bundle or one without a capture time. */
        fun fromBundle(bundle: Bundle?): AdvancedBatterySnapshot? {
            bundle ?: return null
            val captured = BatteryMeasurementTime.fromBundle(bundle.getBundle("captured")) ?: return null
            val checks = bundle.getBundle("checks")
            @Suppress("DEPRECATION")
            return AdvancedBatterySnapshot(
                accessMethod = bundle.getString("access") ?: ACCESS_APP,
                uid = bundle.getInt("uid", -1),
                capturedAt = captured,
                fields = bundle.getBundle("fields").toStringMap(),
                fieldSources = bundle.getBundle("sources").toStringMap(),
                fieldTimes = BatteryMeasurementTime.readMap(bundle.getBundle("times")),
                raw = bundle.getBundle("raw").toStringMap(),
                checks = checks?.keySet()?.mapNotNull { key ->
                    val entry = checks.getBundle(key) ?: return@mapNotNull null
                    BatteryMeasurementTime.fromBundle(entry)?.let {
                        key to DiagnosticCheck(it, entry.getBoolean("failed"), entry.getBoolean("retained"))
                    }
                }?.toMap().orEmpty(),
                supplies = bundle.getParcelableArrayList<Bundle>("supplies")
                    ?.mapNotNull { BatterySupply.fromBundle(it) }
                    .orEmpty(),
            )
        }

        private fun Map<String, String>.toStringBundle() = Bundle().apply { forEach { (key, value) -> putString(key, value) } }

        private fun Bundle?.toStringMap(): Map<String, String> =
            this?.keySet()?.mapNotNull { key -> getString(key)?.let { key to it } }?.toMap().orEmpty()
    }
}
