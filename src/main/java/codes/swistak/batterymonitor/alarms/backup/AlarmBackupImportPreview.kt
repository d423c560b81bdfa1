/*
 * Holds what an alarm backup import yields: version, restored alarms, shared sound settings keyed
 * by type and custom ones keyed by threshold.
 */
package codes.swistak.batterymonitor.alarms.backup

import codes.swistak.batterymonitor.alarms.AlarmRecord
import codes.swistak.batterymonitor.alarms.AlarmSoundSettings
import codes.swistak.batterymonitor.alarms.AlarmThresholdKey

data class AlarmBackupImportPreview(
    val version: Int,
    val alarms: List<AlarmRecord>,
    val shared: Map<String, AlarmSoundSettings>,
    val custom: Map<AlarmThresholdKey, AlarmSoundSettings>,
)
