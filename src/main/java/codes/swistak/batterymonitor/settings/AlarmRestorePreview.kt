/*
 * Bundles an alarm backup preview with whether alarm channels may change.
 */
package codes.swistak.batterymonitor.settings

import codes.swistak.batterymonitor.alarms.backup.AlarmBackupImportPreview

internal data class AlarmRestorePreview(
    val backup: AlarmBackupImportPreview,
    val alarmChannelsMayChange: Boolean,
)
