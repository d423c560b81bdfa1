/*
 * Checks battery readings from the battery-changed broadcast and patches the fields that fail
 * those checks with values from a PrivilegedBatteryReading. missingBatteryFields decides which
 * fields are unusable. The three merge functions each recompute that set from the same original
 * map, so values, sources and times agree on which fields come from the reading. Bundle access
 * goes through BundleFieldAccessor.
 */
package codes.swistak.batterymonitor.monitoring

import android.os.Bundle

import codes.swistak.batterymonitor.monitoring.batteryvoltage.BatteryVoltageValidator

val BATTERY_READING_FIELDS = listOf(
    "level",
    "scale",
    "status",
    "health",
    "plugged",
    "temperature",
    "voltage",
)

/**
 * Delegates each call to the receiver Bundle; the labelled this is needed because plain this
 * inside the object expression would be the accessor itself.
 */
fun Bundle.asFieldAccessor() = object : BundleFieldAccessor {
    override fun containsKey(key: String) = this@asFieldAccessor.containsKey(key)
    override fun getInt(key: String) = this@asFieldAccessor.getInt(key)
    override fun putInt(key: String, value: Int) = this@asFieldAccessor.putInt(key, value)
}

/** Writes the voltage field when a value is present. */
fun BundleFieldAccessor.writeVoltageField(voltage: Int?) {
    voltage?.let { putInt("voltage", it) }
}

/** Reads the voltage field, or null when it is absent. */
fun BundleFieldAccessor.readVoltageField(): Int? = if (containsKey("voltage")) {
    getInt("voltage")
} else {
    null
}

/**
 * Returns the fields that are missing, unusable or physically implausible.
 */
fun missingBatteryFields(fields: Map<String, Any?>): Set<String> {
    val missing = mutableSetOf<String>()
    val level = fields["level"] as Int?
    val scale = fields["scale"] as Int?
    if (level == null || scale == null || scale <= 0 || level !in 0..scale) {
        missing += "level"
        missing += "scale"
    }
    // A null status or health is outside the range and counts as missing.
    if ((fields["status"] as Int?) !in 2..5) missing += "status"
    if ((fields["health"] as Int?) !in 2..7) missing += "health"
    // Plugged is compared without a cast, so null also counts as missing.
    if (fields["plugged"] !in setOf(0, 1, 2, 4)) missing += "plugged"
    val temperature = fields["temperature"] as Int?
    if (temperature == null || temperature !in -1000..2000) {
        missing += "temperature"
    }
    val voltage = fields["voltage"] as Int?
    if (voltage == null || !BatteryVoltageValidator.isValidBroadcastMillivolts(voltage)) missing += "voltage"
    return missing
}

/**
 * Overwrites only fields that missingBatteryFields rejected, and only with non-null reading
 * values, so an accepted broadcast value is never replaced.
 */
fun mergeBatteryFields(fields: Map<String, Any?>, reading: PrivilegedBatteryReading?): Map<String, Any?> {
    if (reading == null) return fields
    val missing = missingBatteryFields(fields)
    val merged = fields.toMutableMap()
    // Percent 42 becomes level 42 with scale 100, which then passes the level check.
    if ("level" in missing && reading.percent != null) {
        merged["level"] = reading.percent
        merged["scale"] = 100
    }
    fun fill(key: String, value: Int?) {
        if (key in missing && value != null) merged[key] = value
    }
    fill("status", reading.status)
    fill("health", reading.health)
    fill("plugged", reading.plugged)
    fill("temperature", reading.temperatureTenthsC)
    fill("voltage", reading.voltageMillivolts)
    return merged
}

/**
 * Rejected fields take the reading's source label, but only when the reading supplied a value.
 * Accepted fields credit the broadcast; for voltage that is broadcastSource, and a null
 * broadcastSource leaves voltage unlabelled.
 */
fun mergeBatteryFieldSources(
    fields: Map<String, Any?>,
    reading: PrivilegedBatteryReading?,
    broadcastSource: String?,
): Map<String, String> {
    val missing = missingBatteryFields(fields)
    val sources = mutableMapOf<String, String>()
    fun record(field: String, value: Int?) {
        val source = if (field in missing) {
            reading?.fieldSources?.get(field)?.takeIf { value != null }
        } else {
            when (field) {
                "voltage" -> broadcastSource
                else -> "ACTION_BATTERY_CHANGED / $field"
            }
        }
        source?.let { sources[field] = it }
    }

    record("temperature", reading?.temperatureTenthsC)
    record("health", reading?.health)
    record("voltage", reading?.voltageMillivolts)
    return sources
}

/**
 * Uses the same choice for measurement times. A field with neither a reading time nor a broadcast
 * time is left out of the map.
 */
fun mergeBatteryFieldMeasurementTimes(
    fields: Map<String, Any?>,
    reading: PrivilegedBatteryReading?,
    broadcastTimes: Map<String, BatteryMeasurementTime>,
): Map<String, BatteryMeasurementTime> {
    val missing = missingBatteryFields(fields)
    val times = mutableMapOf<String, BatteryMeasurementTime>()
    fun record(field: String, value: Int?) {
        val time = if (field in missing) {
            reading?.fieldMeasurementTimes?.get(field)?.takeIf { value != null }
        } else {
            broadcastTimes[field]
        }
        time?.let { times[field] = it }
    }

    record("temperature", reading?.temperatureTenthsC)
    record("health", reading?.health)
    record("voltage", reading?.voltageMillivolts)
    return times
}

/**
 * One accepted battery observation: the broadcast values after missingBatteryFields has rejected
 * the implausible ones and a privileged reading has filled what it could. The status follows the
 * history log's rule: while unplugged it is 0 whatever the broadcast says.
 */
class BatteryInfo(
    val percent: Int,
    val status: Int,
    val health: Int,
    val plugged: Int,
    val temperature: Int,
    val voltage: Int?,
    val fieldSources: Map<String, String>,
    val fieldMeasurementTimes: Map<String, BatteryMeasurementTime>,
) {
    /** A duration split into whole days, hours and minutes. */
    data class RelativeTime(val days: Int, val hours: Int, val minutes: Int) {
        companion object {
            fun fromMillis(millis: Long): RelativeTime {
                val totalMinutes = (millis.coerceAtLeast(0L) / 60_000L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                return RelativeTime(totalMinutes / (24 * 60), totalMinutes / 60 % 24, totalMinutes % 60)
            }
        }
    }

    /**
     * whatHappened is NONE while there is too little data for an estimate and PREDICTED when
     * lastRTime holds the time left until targetPercent.
     */
    data class Prediction(
        val whatHappened: Int,
        val targetPercent: Int,
        val targetReached: Boolean,
        val lastRTime: RelativeTime,
    ) {
        companion object {
            const val NONE = 0
            const val PREDICTED = 1
        }
    }

    companion object {
        private const val BROADCAST_VOLTAGE_SOURCE = "ACTION_BATTERY_CHANGED / voltage"

        /** The raw integer fields of a battery-changed broadcast; absent fields are null. */
        fun broadcastFields(extras: Bundle): Map<String, Int?> {
            val accessor = extras.asFieldAccessor()
            return BATTERY_READING_FIELDS.associateWith { key ->
                if (key == "voltage") accessor.readVoltageField()
                else if (accessor.containsKey(key)) accessor.getInt(key) else null
            }
        }

        /**
         * Null when neither the broadcast nor the reading gives a usable level; other unusable
         * fields fall back to unknown status and health, no plug, 0 °C and no voltage.
         */
        fun fromBroadcast(
            fields: Map<String, Int?>,
            reading: PrivilegedBatteryReading?,
            broadcastTime: BatteryMeasurementTime,
        ): BatteryInfo? {
            val merged = mergeBatteryFields(fields, reading)
            val missing = missingBatteryFields(merged)
            if ("level" in missing) return null
            val level = merged["level"] as Int
            val scale = merged["scale"] as Int
            val plugged = (merged["plugged"] as Int?).takeUnless { "plugged" in missing } ?: 0
            val status = if (plugged == 0) 0 else (merged["status"] as Int?).takeUnless { "status" in missing } ?: 1
            val levelFromReading = "level" in missingBatteryFields(fields)
            val sources = mergeBatteryFieldSources(fields, reading, BROADCAST_VOLTAGE_SOURCE).toMutableMap()
            (if (levelFromReading) reading?.fieldSources?.get("level") else "ACTION_BATTERY_CHANGED / level")
                ?.let { sources["level"] = it }
            val broadcastTimes = BATTERY_READING_FIELDS.associateWith { broadcastTime }
            val times = mergeBatteryFieldMeasurementTimes(fields, reading, broadcastTimes).toMutableMap()
            (if (levelFromReading) reading?.fieldMeasurementTimes?.get("level") else broadcastTime)
                ?.let { times["level"] = it }
            return BatteryInfo(
                percent = level * 100 / scale,
                status = status,
                health = (merged["health"] as Int?).takeUnless { "health" in missing } ?: 1,
                plugged = plugged,
                temperature = (merged["temperature"] as Int?).takeUnless { "temperature" in missing } ?: 0,
                voltage = (merged["voltage"] as Int?).takeUnless { "voltage" in missing },
                fieldSources = sources,
                fieldMeasurementTimes = times,
            )
        }
    }
}
