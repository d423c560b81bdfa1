/*
 * Alarm sound options, which default to playing once at notification volume.
 */
package codes.swistak.batterymonitor.alarms

data class AlarmSoundSettings(
    val playback: AlarmPlayback = AlarmPlayback.ONCE,
    val volumeCategory: AlarmVolumeCategory = AlarmVolumeCategory.NOTIFICATIONS
)
