/*
 * One stored alarm rule; the threshold is kept as text and parsed as an Int where needed.
 */
package codes.swistak.batterymonitor.alarms

data class AlarmRule(val id: Int, val enabled: Boolean, val type: String, val threshold: String)
