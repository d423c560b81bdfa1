/*
 * Alarm rows per type plus the invalid rules; enabledCount counts enabled entries.
 */
package codes.swistak.batterymonitor.alarms

data class AlarmProjection(val types: List<AlarmTypeRows>, val invalid: List<AlarmRule>) {
    val enabledCount: Int get() = types.sumOf { type -> type.alarms.count { it.enabled } }
}
