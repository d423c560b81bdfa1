/*
 * Holds an alarm volume category together with a registered audio usage value that may be null.
 */
package codes.swistak.batterymonitor.monitoring.notifications

import codes.swistak.batterymonitor.alarms.AlarmVolumeCategory

data class AlarmAudioUsageMismatch(
    val requested: AlarmVolumeCategory,
    val registeredUsage: Int?
)
