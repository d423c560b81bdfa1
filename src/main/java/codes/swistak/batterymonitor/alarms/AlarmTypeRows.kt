/*
 * Pairs an alarm type's definition with the logical alarms listed under it.
 */
package codes.swistak.batterymonitor.alarms

data class AlarmTypeRows(val definition: AlarmTypeDefinition, val alarms: List<LogicalAlarm>)
