/*
 * Reports whether channels were synced and any audio usage mismatch found.
 */
package codes.swistak.batterymonitor.monitoring.notifications

data class AlarmSettingsSaveResult(
    val channelsSynced: Boolean,
    val usageMismatch: AlarmAudioUsageMismatch?
)
