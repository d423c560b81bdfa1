/*
 * Posts, cancels and inspects battery alarm notifications. All alarms share one notification id
 * and are told apart by a tag built from the alarm type and an optional threshold id. The post
 * method re-checks the projected rule, the notification permission, the channel and the channel
 * group before it builds anything. For repeating playback it adds an event id, a one-shot stop
 * action and the insistent flag. The reconcileConfiguration method later reads those extras and
 * flags back to cancel alarms that no longer match the settings. The stop method handles the stop
 * broadcast by matching both the tag and the event id.
 */
package codes.swistak.batterymonitor.monitoring.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.service.notification.StatusBarNotification
import android.util.Log

import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.alarms.AlarmPlayback
import codes.swistak.batterymonitor.alarms.AlarmProjection
import codes.swistak.batterymonitor.alarms.AlarmSnapshot
import codes.swistak.batterymonitor.alarms.AlarmVolumeCategory
import codes.swistak.batterymonitor.alarms.LogicalAlarm
import codes.swistak.batterymonitor.alarms.projectAlarms

import java.util.UUID

object AlarmNotifications {
    /**
     * Every alarm uses this one id, so notify and cancel must always pass the tag as well as the
     * id to target a single alarm.
     */
    const val NOTIFICATION_ID = 7
    const val ACTION_STOP = "codes.swistak.batterymonitor.action.STOP_ALARM"
    private const val EXTRA_TRIGGER_VALUE = "alarm_trigger_value"
    private const val EXTRA_EVENT_ID = "alarm_event"
    private const val TAG_PREFIX = "alarm"
    private const val TAG = "AlarmNotifications"

    /**
     * For example, tag("low", null) gives "alarm:low" and tag("low", 3) gives "alarm:low:3". The
     * result is the key in reconcileConfiguration and the first path segment of the stop URI.
     */
    fun tag(type: String, thresholdId: Int?): String =
        if (thresholdId == null) "$TAG_PREFIX:$type" else "$TAG_PREFIX:$type:$thresholdId"

    /**
     * A notification with this id and a null tag also counts, because the null-safe call yields
     * null, which is not equal to false.
     */
    fun isAlarm(notification: StatusBarNotification): Boolean =
        notification.id == NOTIFICATION_ID && notification.tag?.startsWith("$TAG_PREFIX:") != false

    @Suppress("DEPRECATION")
    fun triggerValue(notification: Notification): Int? =
        notification.extras.getInt(EXTRA_TRIGGER_VALUE)
            .takeIf { notification.extras.containsKey(EXTRA_TRIGGER_VALUE) }

    /**
     * This reads back the flag that post sets for REPEAT playback, so reconcileConfiguration can
     * compare it with the current settings.
     */
    fun isRepeating(notification: Notification): Boolean =
        notification.flags and Notification.FLAG_INSISTENT != 0

    /**
     * Synchronized on the object, so a post cannot interleave with stop.
     */
    @Synchronized
    fun post(
        context: Context,
        snapshot: AlarmSnapshot,
        type: String,
        body: String,
        openIntent: PendingIntent?,
        thresholdId: Int?,
        triggerValue: Int?,
        projection: AlarmProjection?
    ) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val settings = snapshot.effective(type, thresholdId)
        val channelId = NotificationChannels.alarmChannelId(type, settings)
        val requestedVolume = settings.sound.volumeCategory
        // Only the ALARMS volume category marks the notification with the "alarm" category; the
        // other categories leave it unset.
        val category = when (requestedVolume) {
            AlarmVolumeCategory.ALARMS -> "alarm"
            AlarmVolumeCategory.MEDIA,
            AlarmVolumeCategory.NOTIFICATIONS -> null
        }
        val attempt = "type=$type thresholdId=$thresholdId channel=$channelId " +
            "requestedStream=$requestedVolume category=$category playback=${settings.sound.playback}"
        // The caller's projection is used when it is given; otherwise the projection is rebuilt
        // from the snapshot rules.
        val rows = (projection ?: projectAlarms(snapshot.rules))
            .types
            .firstOrNull { it.definition.type == type }
        val current = rows
            ?.alarms
            ?.find { existing ->
                if (rows.definition.bounds == null) thresholdId == null
                else thresholdId != null && existing.id == thresholdId
            }
        // The post is dropped if the rule is gone or disabled. For threshold alarms it is also
        // dropped if the stored threshold differs from the value that triggered it, e.g. the
        // threshold was edited to 15 while the trigger value is 20.
        if (current == null || !current.enabled || thresholdId != null && current.threshold != triggerValue) {
            Log.i(TAG, "Skipped alarm: rule removed, disabled or edited; $attempt")
            return
        }
        val channel = manager.getNotificationChannel(channelId)
        // Channel-group blocking is read only from API 28. Below that, or when there is no channel
        // or group, the group is treated as not blocked.
        val blockedGroup = if (Build.VERSION.SDK_INT >= 28) {
            channel?.group?.let { manager.getNotificationChannelGroup(it)?.isBlocked == true }
                ?: false
        } else false
        // This is built once before the checks, so every skip, success or failure log carries the
        // same channel and audio details.
        val diagnostics = "$attempt ${NotificationChannels.registeredAlarmDetails(channel)} " +
            "groupBlocked=$blockedGroup ${audioState(context, manager, requestedVolume)}"

        // The first matching condition wins. The channel-null test must come before the importance
        // test, which relies on channel being non-null.
        val skipReason = when {
            !manager.areNotificationsEnabled() -> "app notifications disabled"
            channel == null -> "channel missing"
            channel.importance == NotificationManager.IMPORTANCE_NONE -> "channel blocked"
            blockedGroup -> "channel group blocked"
            else -> null
        }
        skipReason?.let {
            Log.i(TAG, "Skipped alarm: $it; $diagnostics")
            return
        }

        val tag = tag(type, thresholdId)
        val repeating = settings.sound.playback == AlarmPlayback.REPEAT
        val builder = Notification.Builder(context, channelId)
            .setSmallIcon(R.drawable.stat_notify_alarm)
            .setContentTitle(context.getString(R.string.alarm_notification_title)).setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body)).setVisibility(Notification.VISIBILITY_PUBLIC)
            .setAutoCancel(true).setContentIntent(openIntent).setCategory(category)
        // The trigger value stored here is what reconcileConfiguration reads back through
        // triggerValue to detect an edited threshold.
        val extras = Bundle()
        triggerValue?.let { extras.putInt(EXTRA_TRIGGER_VALUE, it) }
        if (repeating) {
            // A fresh id on each post means a stop action left from an earlier post of the same
            // tag will not match the new notification in stop.
            val eventId = UUID.randomUUID().toString()
            extras.putString(EXTRA_EVENT_ID, eventId)
            // PendingIntent identity compares the intent data but not its extras. The per-tag,
            // per-event URI therefore keeps these stop intents distinct even though all of them
            // use request code 0. The stop method recovers the tag and event id from the path
            // segments.
            val stopIntent = Intent(context, AlarmStopReceiver::class.java).setAction(ACTION_STOP)
                .setData(Uri.Builder().scheme("battery-alarm").appendPath(tag).appendPath(eventId).build())
            val stopAction = PendingIntent.getBroadcast(
                context, 0, stopIntent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(context, R.drawable.stat_notify_alarm),
                    context.getString(R.string.alarm_stop_action), stopAction
                ).build()
            )
        }
        builder.addExtras(extras)
        val notification = builder.build()
        // The flag is set after build() because it is a raw flags field. It makes the sound repeat
        // until the notification is cancelled.
        if (repeating) notification.flags = notification.flags or Notification.FLAG_INSISTENT
        // Failures from notify are logged and swallowed, so post never throws for them.
        try {
            manager.notify(tag, NOTIFICATION_ID, notification)
            Log.i(TAG, "Alarm submitted to NotificationManager: $diagnostics")
        } catch (exception: RuntimeException) {
            Log.w(TAG, "Alarm submission failed (${exception.javaClass.simpleName}): $diagnostics")
        }
    }

    /**
     * Maps the category to its audio stream for logging. Each read is wrapped in runCatching, so a
     * failing service call shows up as null instead of throwing.
     */
    fun audioState(
        context: Context,
        manager: NotificationManager,
        requestedVolume: AlarmVolumeCategory
    ): String {
        val stream = when (requestedVolume) {
            AlarmVolumeCategory.MEDIA -> AudioManager.STREAM_MUSIC
            AlarmVolumeCategory.ALARMS -> AudioManager.STREAM_ALARM
            AlarmVolumeCategory.NOTIFICATIONS -> AudioManager.STREAM_NOTIFICATION
        }
        val audio = context.getSystemService(AudioManager::class.java)!!
        return "requestedStreamVolume=${runCatching { audio.getStreamVolume(stream) }.getOrNull()} " +
            "ringerMode=${runCatching { audio.ringerMode }.getOrNull()} " +
            "interruptionFilter=${runCatching { manager.currentInterruptionFilter }.getOrNull()}"
    }

    fun hasActiveAlarms(context: Context): Boolean =
        context.getSystemService(NotificationManager::class.java)!!
            .activeNotifications.any(::isAlarm)

    /**
     * The default callback never reports recovery, so without one only configuration changes
     * cancel alarms.
     */
    fun reconcileConfiguration(
        context: Context,
        snapshot: AlarmSnapshot,
        projection: AlarmProjection? = null,
        conditionRecovered: (type: String, triggerValue: Int?, repeating: Boolean) -> Boolean = { _, _, _ -> false }
    ) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val active = manager.activeNotifications.filter(::isAlarm)
        // Returning early here avoids building the projection when there is nothing to check.
        if (active.isEmpty()) return
        // Only enabled alarms go into the map, so tags of disabled or removed rules find no entry
        // and are cancelled.
        val current = buildMap {
            (projection ?: projectAlarms(snapshot.rules)).types.forEach { (definition, alarms) ->
                alarms.filter(LogicalAlarm::enabled).forEach {
                    put(tag(it.type, if (definition.bounds == null) null else it.id), it)
                }
            }
        }
        active.forEach {
            val alarm = it.tag?.let(current::get)
            val platform = it.notification
            val trigger = triggerValue(platform)
            val repeating = isRepeating(platform)
            val thresholdId = if (alarm?.thresholdKey == null) null else alarm.id
            val settings = alarm?.let { snapshot.effective(it.type, thresholdId) }
            // The order of the checks sets the logged reason. The recovery callback is asked only
            // when the configuration still matches; if it returns false, the notification is left
            // in place.
            val reason = when {
                alarm == null || settings == null -> "rule disabled or removed"
                thresholdId != null && alarm.threshold != trigger -> "threshold changed"
                NotificationChannels.alarmChannelId(alarm.type, settings) != platform.channelId -> "channel changed"
                // This parses as (playback == REPEAT) != repeating, so it is true when the
                // configured mode and the posted insistent flag disagree.
                settings.sound.playback == AlarmPlayback.REPEAT != repeating -> "playback mode changed"
                !conditionRecovered(alarm.type, trigger, repeating) -> return@forEach
                else -> "battery condition recovered"
            }
            // The notification's own tag and id are used, so only this alarm is removed.
            manager.cancel(it.tag, it.id)
            Log.i(TAG, "Cancelled alarm tag=${it.tag} channel=${platform.channelId} reason=$reason")
        }
    }

    @Synchronized
    fun stop(context: Context, intent: Intent) {
        val segments = intent.data?.pathSegments.orEmpty()
        // The URI must have exactly the two segments written by post: an alarm tag, then the event
        // id.
        if (intent.action != ACTION_STOP || segments.size != 2 || !segments[0].startsWith("$TAG_PREFIX:")) {
            Log.w(TAG, "Ignored malformed alarm stop action")
            return
        }
        val tag = segments[0]
        val eventId = segments[1]
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Matching the event id makes a stale stop action a no-op when the alarm has since been
        // reposted with a new id.
        val active = manager.activeNotifications.find {
            it.id == NOTIFICATION_ID && it.tag == tag &&
                it.notification.extras.getString(EXTRA_EVENT_ID) == eventId
        }
        if (active == null) {
            Log.i(TAG, "Ignored stop action for an alarm event that is no longer active")
            return
        }
        manager.cancel(tag, NOTIFICATION_ID)
        Log.i(TAG, "Cancelled alarm tag=$tag channel=${active.notification.channelId} reason=user stopped")
    }
}
