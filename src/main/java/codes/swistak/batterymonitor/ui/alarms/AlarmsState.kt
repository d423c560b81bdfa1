/*
 * Holds one immutable snapshot of the alarms screen. Defaults describe the first load: loading is
 * true and hasSnapshot is false, so mutation is off and enabledCount is null. Derived values are
 * computed on each read from the fields. channelFor turns a type and optional percent into a
 * channel id through the alarm snapshot's effective threshold, then looks that id up in channels.
 */
package codes.swistak.batterymonitor.ui.alarms

import codes.swistak.batterymonitor.alarms.AlarmProjection
import codes.swistak.batterymonitor.alarms.AlarmRule
import codes.swistak.batterymonitor.alarms.AlarmSnapshot
import codes.swistak.batterymonitor.alarms.projectAlarms
import codes.swistak.batterymonitor.monitoring.notifications.AlarmAudioUsageMismatch
import codes.swistak.batterymonitor.monitoring.notifications.NotificationChannels

/**
 * State of the alarms screen: alarm rules, their projection, per-channel notification info and
 * the screen's loading, error and editing flags.
 */
internal data class AlarmsState(
    val rules: List<AlarmRule> = emptyList(),
    val projection: AlarmProjection = projectAlarms(emptyList()),
    val channels: Map<String, AlarmChannelInfo> = emptyMap(),
    // Global blocked-notifications signal.
    val notificationsBlocked: Boolean = false,
    val groupBlocked: Boolean = false,
    val monitoringDesired: Boolean = true,
    // Gates mutation (see [canMutate]) and the enabled count.
    val hasSnapshot: Boolean = false,
    val loading: Boolean = true,
    val busy: Boolean = false,
    // Read failure; mutations are disabled while it is set.
    val readError: String? = null,
    val error: String? = null,
    val notice: Int? = null,
    val savedUsageMismatch: AlarmAudioUsageMismatch? = null,
    val draft: AlarmDraft? = null,
    val draftConflict: Boolean = false,
    val collisionId: Int? = null,
    val revealType: String? = null,
    val revealId: Int? = null,
    // Alarm-custom settings; effective thresholds for [channelFor] are resolved from it.
    val alarmSnapshot: AlarmSnapshot = AlarmSnapshot(emptyList()),
) {
    /**
     * True only when all four checks pass. For example, with a snapshot loaded, loading false and
     * no readError but a save running (busy true), it is false. The separate error field does not
     * affect it.
     */
    val canMutate: Boolean
        get() = hasSnapshot && !loading && readError == null && !busy

    /** Enabled alarm count; null while there is no snapshot. */
    val enabledCount: Int?
        get() = if (hasSnapshot) projection.enabledCount else null

    /** Channel info of the alarm channel for [type] at its effective threshold. */
    fun channelFor(
        type: String,
        percent: Int? = null,
    ): AlarmChannelInfo? = channels[NotificationChannels.alarmChannelId(type, alarmSnapshot.effective(type, percent))]
}
