/*
 * Alarm settings: sound options plus an optional notification channel id.
 */
package codes.swistak.batterymonitor.alarms

data class AlarmConfiguration(
    val sound: AlarmSoundSettings = AlarmSoundSettings(),
    val channelId: String? = null,
)
