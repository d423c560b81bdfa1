package codes.swistak.batterymonitor.ui.alarms

import codes.swistak.batterymonitor.monitoring.notifications.AlarmAudioUsageMismatch

/**
 * Holds an alarm channel's availability, blocked state, sound and vibration flags, and an optional
 * audio-usage mismatch.
 */
internal data class AlarmChannelInfo(
    val available: Boolean,
    val blocked: Boolean,
    val sound: Boolean,
    val vibration: Boolean,
    val usageMismatch: AlarmAudioUsageMismatch?
)
