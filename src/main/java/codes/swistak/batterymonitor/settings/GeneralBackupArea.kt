/*
 * The parts of a general backup that can be restored separately, with their labels.
 */
package codes.swistak.batterymonitor.settings

import codes.swistak.batterymonitor.R

internal enum class GeneralBackupArea(val label: Int) {
    SETTINGS(R.string.settings_activity_subtitle),
    ALARMS(R.string.alarm_settings),
    DEVICE_DATA(R.string.pref_backup_device_data),
}
