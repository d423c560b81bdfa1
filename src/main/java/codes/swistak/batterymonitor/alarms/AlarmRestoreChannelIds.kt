/*
 * Channel id maps, keyed by alarm type for shared ids and by threshold for custom ids.
 */
package codes.swistak.batterymonitor.alarms

data class AlarmRestoreChannelIds(val shared: Map<String, String>, val custom: Map<AlarmThresholdKey, String>)
