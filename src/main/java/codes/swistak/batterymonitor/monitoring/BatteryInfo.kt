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
