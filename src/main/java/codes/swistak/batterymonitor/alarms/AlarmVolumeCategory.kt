/*
 * Which device volume controls an alarm sound; stored by name in the alarm database and backups.
 */
package codes.swistak.batterymonitor.alarms

enum class AlarmVolumeCategory {
    NOTIFICATIONS,
    ALARMS,
    MEDIA,
}
