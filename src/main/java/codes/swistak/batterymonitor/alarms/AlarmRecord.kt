/*
 * Alarm fields without an id: enabled flag, type name and threshold text.
 */
package codes.swistak.batterymonitor.alarms

data class AlarmRecord(val enabled: Boolean, val type: String, val threshold: String)
