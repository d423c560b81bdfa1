/*
 * Identifies one alarm type at one integer threshold, used as a map key.
 */
package codes.swistak.batterymonitor.alarms

data class AlarmThresholdKey(val type: String, val threshold: Int)
