/*
 * Manages the Android notification channels for battery monitoring and alarms. Monitoring channels
 * are silent and low importance. Each alarm type has a base channel whose id is the type. Custom
 * channels named "alarm_settings_<uuid>" are created when a type or threshold needs different
 * audio. createNotificationChannel on an existing id does not change its sound or audio
 * attributes, so changing a volume category works in four steps: stage a channel under a fresh id,
 * copy the user-adjustable settings from a fallback channel, commit the new id to AlarmDatabase,
 * then let syncManagedAlarms delete every prefixed channel that is no longer referenced. All alarm
 * work that touches both channels and the database runs inside withAlarmChannelLock. Staged
 * channels are deleted whenever a save or restore fails to commit.
 */
package codes.swistak.batterymonitor.monitoring.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.icu.text.MeasureFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.alarms.AlarmConfiguration
import codes.swistak.batterymonitor.alarms.AlarmConflictException
import codes.swistak.batterymonitor.alarms.AlarmDatabase
import codes.swistak.batterymonitor.alarms.AlarmRecord
import codes.swistak.batterymonitor.alarms.AlarmRestoreChannelIds
import codes.swistak.batterymonitor.alarms.AlarmSnapshot
import codes.swistak.batterymonitor.alarms.AlarmSoundSettings
import codes.swistak.batterymonitor.alarms.AlarmThresholdKey
import codes.swistak.batterymonitor.alarms.AlarmVolumeCategory
import codes.swistak.batterymonitor.alarms.LogicalAlarm
import codes.swistak.batterymonitor.alarms.projectAlarms
import codes.swistak.batterymonitor.settings.temperatureUnit
import java.io.RandomAccessFile
import java.text.NumberFormat
import java.util.UUID
import kotlin.math.roundToInt

/**
 * Stateless holder; every piece of shared state lives in the NotificationManager registry, the
 * alarm database and the lock file.
 */
object NotificationChannels {
    /**
     * A channel definition. id is both the channel id and, for alarm entries, the alarm type
     * string. name is a string resource. alarm selects the createAlarmChannel path and membership
     * in the "alarms" group.
     */
    data class Definition(
        val id: String,
        val name: Int,
        val alarm: Boolean = false,
    )

    /**
     * Used by ensureForegroundChannelCreated, which creates it without forcing public lock-screen
     * visibility.
     */
    val mainChannel = Definition("main_004", R.string.main_notif_chan_name)
    val definitions = listOf(
        mainChannel,
        Definition("live_update_001", R.string.live_updates_notif_chan_name),
        Definition("fully_charged", R.string.alarm_type_fully_charged, true),
        Definition("charging_limit_met", R.string.alarm_type_charging_target_reached, true),
        Definition("discharging_limit_met", R.string.alarm_type_discharging_target_reached, true),
        Definition("charge_drops", R.string.alarm_type_charge_drops, true),
        Definition("charge_rises", R.string.alarm_type_charge_rises, true),
        Definition("temp_drops", R.string.alarm_type_temperature_drops, true),
        Definition("temp_rises", R.string.alarm_type_temperature_rises, true),
        Definition("health_failure", R.string.alarm_type_health_failure, true),
    )
    /**
     * Maps alarm type to its definition. getValue on a type that is not listed here throws
     * NoSuchElementException.
     */
    val alarmDefinitions = definitions.filter { it.alarm }.associateBy { it.id }

    /**
     * A configuration without a channelId uses the type's base channel. Example: type "temp_rises"
     * with channelId null gives "temp_rises".
     */
    fun alarmChannelId(type: String, configuration: AlarmConfiguration) =
        configuration.channelId ?: type

    /**
     * Returns the channel id to post an alarm on, recreating the channel if it is missing. Returns
     * null when thresholdId is given but no custom configuration is stored for it. Throws when a
     * custom channel cannot be recovered. The snapshot comes from a short-lived database opened by
     * readAlarmSnapshot.
     */
    fun ensureAlarmChannel(context: Context, type: String, thresholdId: Int?): String? =
        withAlarmChannelLock(context) {
            val manager = context.getSystemService(NotificationManager::class.java)!!
            val snapshot = readAlarmSnapshot(context)
            val configuration = thresholdId?.let {
                // This returns from the whole locked block, so the caller gets null rather than
                // falling back to the shared configuration.
                snapshot.custom[it] ?: return@withAlarmChannelLock null
            } ?: snapshot.effective(type)
            val channelId = alarmChannelId(type, configuration)
            // This is the fast path: an already-registered channel is returned without touching
            // the group or the database.
            if (registeredChannel(manager, channelId) != null) return@withAlarmChannelLock channelId
            // This is the base channel. It is created with no fallback, so it gets the app
            // defaults: high importance and the default notification sound.
            if (channelId == type) {
                syncAlarmGroup(context, manager, true)
                createAlarmChannel(
                    context,
                    manager,
                    alarmDefinitions.getValue(type),
                    channelId,
                    alarm = null,
                    configuration.sound,
                    fallback = null,
                    allowExisting = true,
                )
                return@withAlarmChannelLock channelId
            }
            // Recreate missing custom channels before delivery.
            syncManagedAlarms(context, manager, snapshot, true)
            // syncManagedAlarms logs and absorbs per-channel failures, so the registry is read
            // again to learn whether this particular channel now exists.
            registeredChannel(manager, channelId)?.id
                ?: throw AlarmChannelRegistrationException(
                    "Could not recover alarm channel=$channelId type=$type thresholdId=$thresholdId",
                )
        }

    /**
     * Saves shared settings (alarm == null) or per-threshold settings, using optimistic
     * concurrency: expectedConfiguration must equal what is stored or AlarmConflictException is
     * thrown. replaceChannel asks to repair a channel whose registered audio usage disagrees with
     * the requested category. The result carries the reconcile outcome and any usage mismatch left
     * after the save.
     */
    fun saveAlarmSettings(
        context: Context,
        database: AlarmDatabase,
        type: String,
        alarm: LogicalAlarm?,
        expectedConfiguration: AlarmConfiguration?,
        settings: AlarmSoundSettings,
        allowChannelChange: Boolean,
        replaceChannel: Boolean,
    ): AlarmSettingsSaveResult = withAlarmChannelLock(context) {
        // Custom settings are keyed by threshold, so an alarm without a thresholdKey, or one of
        // another type, is rejected with IllegalArgumentException.
        require(alarm == null || (alarm.type == type && alarm.thresholdKey != null))
        val definition = alarmDefinitions.getValue(type)
        val snapshot = database.snapshot
        val currentConfiguration = if (alarm == null) {
            snapshot.shared[type]
        } else {
            snapshot.custom[alarm.id]
        }
        // Compared with equals against the stored value. Both null means no configuration exists
        // yet and none was expected.
        if (currentConfiguration != expectedConfiguration) {
            throw AlarmConflictException()
        }

        val manager = context.getSystemService(NotificationManager::class.java)!!
        val effectiveConfiguration = snapshot.effective(type)
        // When nothing is stored yet, the type's effective configuration stands in as the starting
        // point for comparisons and fallbacks.
        val originalConfiguration = currentConfiguration ?: effectiveConfiguration
        // A first custom save for a threshold always gets its own staged channel, even if the
        // sound is unchanged.
        val saveCreatesConfiguration = alarm != null && currentConfiguration == null
        // A repair must keep the same volume category and needs an existing configuration and
        // permission to change channels. Any other combination throws IllegalArgumentException
        // before any channel is touched.
        require(
            !replaceChannel || (
                allowChannelChange &&
                    !saveCreatesConfiguration &&
                    originalConfiguration.sound.volumeCategory == settings.volumeCategory
                ),
        )

        val defaultChannelId = alarmChannelId(type, originalConfiguration)
        // This may be null if the user or the system removed the channel.
        val currentChannel = registeredChannel(manager, defaultChannelId)
        // A configured custom channel (or the target of a repair) that has vanished is recreated
        // under the same id. It copies from the effective type channel or the base channel, and it
        // is named for the threshold only when a custom configuration already exists. Callers
        // below use it both to compare audio attributes and as the fallback to copy from.
        val originChannel = if (
            currentChannel == null &&
            (originalConfiguration.channelId != null || replaceChannel)
        ) {
            val fallback = registeredChannel(manager, alarmChannelId(type, effectiveConfiguration))
                ?: registeredChannel(manager, type)
            syncAlarmGroup(context, manager, true)
            createAlarmChannel(
                context,
                manager,
                definition,
                defaultChannelId,
                if (currentConfiguration != null) alarm?.thresholdKey else null,
                originalConfiguration.sound,
                fallback = fallback,
                allowExisting = true,
            )
        } else {
            currentChannel
        }
        // audioUsageMismatch ignores silent or low-importance channels, so a repair only replaces
        // a channel that actually plays sound on the wrong stream.
        val currentUsageMismatch =
            replaceChannel && audioUsageMismatch(settings.volumeCategory, originChannel) != null
        if (replaceChannel) {
            Log.i(
                "NotificationChannels",
                "Alarm channel repair type=$type thresholdId=${alarm?.id} " +
                    "channel=$defaultChannelId " +
                    "requested=${settings.volumeCategory} replacing=$currentUsageMismatch ${registeredAlarmDetails(originChannel)}",
            )
        }
        // Example: original ALARMS, requested MEDIA, and the origin channel already has
        // USAGE_MEDIA with sonification content. Then no change is needed and the save only
        // rewrites the database.
        val channelMustChange = shouldChangeAlarmChannel(
            originalConfiguration.sound,
            settings,
            originChannel,
        )
        // Replacing a registered channel because of a category change needs allowChannelChange.
        // Otherwise this throws IllegalStateException before anything is staged.
        check(!channelMustChange || saveCreatesConfiguration || currentChannel == null || allowChannelChange)
        // Stage a new channel when the save creates a configuration or the registered one must change.
        val stagedChannelId = if (
            saveCreatesConfiguration ||
            channelMustChange ||
            currentUsageMismatch
        ) {
            // A fresh random id is used because reusing a registered id would keep its old sound
            // and audio attributes.
            newChannelId()
        } else {
            null
        }
        val actualUsageMismatch = try {
            var newChannel: NotificationChannel? = null
            if (stagedChannelId != null) {
                syncAlarmGroup(context, manager, true)
                // allowExisting defaults to false here. So if Android alters the copied importance
                // or sound, this throws, the catch below deletes the staged channel, and the
                // database is left unchanged.
                newChannel = createAlarmChannel(
                    context,
                    manager,
                    definition,
                    channelId = stagedChannelId,
                    alarm?.thresholdKey,
                    settings,
                    fallback = originChannel,
                )
                // If a repair candidate still reports the wrong usage, replacing the channel gains
                // nothing. The candidate is deleted and the previous channel id is kept.
                if (
                    currentUsageMismatch &&
                    registeredVolumeCategory(newChannel.audioAttributes?.usage) != settings.volumeCategory
                ) {
                    Log.w(
                        "NotificationChannels",
                        "Repair retained channel=$defaultChannelId type=$type " +
                            "thresholdId=${alarm?.id} requested=${settings.volumeCategory} " +
                            "candidate=$stagedChannelId ${registeredAlarmDetails(newChannel)}",
                    )
                    deleteStagedAlarmChannel(manager, stagedChannelId)
                    newChannel = null
                }
            }
            // Without a new channel, the stored channel id is kept. For shared settings on the
            // base channel, that id is null.
            val configuration =
                AlarmConfiguration(settings, newChannel?.id ?: currentConfiguration?.channelId)
            // The mismatch is measured on the channel that will actually be used after the save,
            // so the caller can warn that Android overrode the requested stream.
            val channelForVerification = newChannel ?: originChannel
            val usageMismatch = audioUsageMismatch(
                settings.volumeCategory,
                channelForVerification,
            )
            // The database receives expectedConfiguration too, so a change that raced past the
            // check above can still be rejected there. That rejection lands in the catch below.
            if (alarm == null) {
                database.saveSharedSettings(type, expectedConfiguration, configuration)
            } else {
                database.saveCustomSettings(alarm, expectedConfiguration, configuration)
            }
            usageMismatch
        } catch (error: Exception) {
            Log.w(
                "NotificationChannels",
                "Alarm settings save failed type=$type thresholdId=${alarm?.id} " +
                    "stream=${settings.volumeCategory} previous=$defaultChannelId staged=$stagedChannelId " +
                    "error=${error.javaClass.simpleName}",
            )
            // Only the staged channel is removed. The original channel and the stored
            // configuration are left as they were before the call.
            stagedChannelId?.let { deleteStagedAlarmChannel(manager, it) }
            throw error
        }
        // Reconciling after the commit deletes the previous custom channel, which is no longer
        // referenced. If reconciling fails, it only turns the first result field false.
        AlarmSettingsSaveResult(reconcileSavedAlarms(context, manager, database), actualUsageMismatch)
    }

    /**
     * Returns true only when the volume category changes and the registered channel does not
     * already match it. Matching means the usage maps to the new category and the attributes equal
     * exactly what alarmAudioAttributes builds. A missing channel, or one without audio
     * attributes, always counts as needing a change.
     */
    fun shouldChangeAlarmChannel(
        original: AlarmSoundSettings,
        replacement: AlarmSoundSettings,
        channel: NotificationChannel?,
    ) = original.volumeCategory != replacement.volumeCategory && (
        channel?.audioAttributes?.let { attributes ->
            registeredVolumeCategory(attributes.usage) != replacement.volumeCategory ||
                attributes != alarmAudioAttributes(attributes.usage)
        } ?: true
        )

    /**
     * Best-effort cleanup. A failure is logged and swallowed, so it never hides the error that
     * triggered the rollback.
     */
    fun deleteStagedAlarmChannel(
        manager: NotificationManager,
        channelId: String,
    ) {
        runCatching { manager.deleteNotificationChannel(channelId) }
            .onFailure { error ->
                Log.w(
                    "NotificationChannels",
                    "Could not remove unused staged alarm channel=$channelId",
                    error,
                )
            }
    }

    /**
     * Returns null when there is no channel, no sound, or importance below IMPORTANCE_DEFAULT,
     * because such a channel never plays on any stream. Otherwise it returns the requested
     * category paired with the registered usage whenever the two differ.
     */
    fun audioUsageMismatch(
        requested: AlarmVolumeCategory,
        channel: NotificationChannel?,
    ): AlarmAudioUsageMismatch? {
        if (channel?.sound == null || channel.importance < NotificationManager.IMPORTANCE_DEFAULT) {
            return null
        }
        val usage = channel.audioAttributes?.usage
        if (registeredVolumeCategory(usage) == requested) return null
        return AlarmAudioUsageMismatch(requested, usage)
    }

    /**
     * Maps a registered audio usage back to a volume category. Example: USAGE_ALARM gives ALARMS,
     * USAGE_NOTIFICATION_EVENT gives NOTIFICATIONS, and null or an unlisted usage gives null.
     */
    fun registeredVolumeCategory(usage: Int?) = when (usage) {
        /* Android treats communication as notification audio. */
        AudioAttributes.USAGE_NOTIFICATION_EVENT,
        AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST,
        AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT,
        AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED,
            -> AlarmVolumeCategory.NOTIFICATIONS
        else ->
            AlarmVolumeCategory.entries.firstOrNull {
                // Other usages are matched through getAudioUsage, so this stays the inverse of
                // that mapping.
                usage != null && getAudioUsage(it) == usage
            }
    }

    /**
     * Reads the snapshot without taking the channel lock. The answer can go stale before
     * restoreAlarms runs, which is why restoreAlarms checks again under the lock.
     */
    fun alarmRestoreMayReplaceChannels(
        context: Context,
        database: AlarmDatabase,
        shared: Map<String, AlarmSoundSettings>,
        custom: Map<AlarmThresholdKey, AlarmSoundSettings>,
    ): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        return restoreMayReplaceChannels(manager, database.snapshot, shared, custom)
    }

    /**
     * Predicts whether restoring these settings would swap out a registered alarm channel.
     * Channels that are not registered are skipped, since they would be created rather than
     * replaced. A type missing from shared is compared against default AlarmSoundSettings.
     */
    fun restoreMayReplaceChannels(
        manager: NotificationManager,
        snapshot: AlarmSnapshot,
        shared: Map<String, AlarmSoundSettings>,
        custom: Map<AlarmThresholdKey, AlarmSoundSettings>,
    ): Boolean {
        alarmDefinitions.keys.forEach { type ->
            val configuration = snapshot.effective(type)
            val channel = registeredChannel(manager, alarmChannelId(type, configuration))
                ?: return@forEach
            val replacement = shared[type] ?: AlarmSoundSettings()
            if (shouldChangeAlarmChannel(configuration.sound, replacement, channel)) return true
        }
        // A registered custom channel with no replacement entry counts as a replacement, because
        // the restore drops that threshold's custom settings.
        customByThreshold(snapshot).forEach { (key, configuration) ->
            val channelId = configuration.channelId ?: return@forEach
            val channel = registeredChannel(manager, channelId) ?: return@forEach
            val replacement = custom[key]
            if (replacement == null ||
                shouldChangeAlarmChannel(configuration.sound, replacement, channel)
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Replaces every alarm, shared setting and custom setting in one database call, staging new
     * channels where audio has to change. Returns false when confirmation is needed or the
     * database declines the replacement. Otherwise returns the replaceAllAlarms result.
     */
    fun restoreAlarms(
        context: Context,
        database: AlarmDatabase,
        alarms: List<AlarmRecord>,
        shared: Map<String, AlarmSoundSettings>,
        custom: Map<AlarmThresholdKey, AlarmSoundSettings>,
        allowChannelReplacement: Boolean,
    ): Boolean = withAlarmChannelLock(context) {
        val currentSnapshot = database.snapshot
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Without permission, any registered channel that would be replaced stops the restore
        // before anything is created.
        if (!allowChannelReplacement &&
            restoreMayReplaceChannels(manager, currentSnapshot, shared, custom)
        ) {
            Log.i(
                "NotificationChannels",
                "Alarm restore requires confirmation to change registered channels",
            )
            return@withAlarmChannelLock false
        }
        // Current custom configurations are keyed by threshold so they can be matched with the
        // restored custom map, which uses the same keys.
        val originalCustom = customByThreshold(currentSnapshot)
        // Only freshly generated ids are recorded here. Channels recreated under an id the current
        // database already references are never deleted on rollback.
        val stagedChannels = mutableListOf<String>()

        fun discardStagedChannels() {
            Log.w(
                "NotificationChannels",
                "Alarm restore did not commit; discarding ${stagedChannels.size} staged channels",
            )
            stagedChannels.forEach { deleteStagedAlarmChannel(manager, it) }
        }

        // Returns the channel id the restored configuration should store. That is the existing
        // custom id when audio stays compatible, a newly staged id when it doesn't, or null when a
        // shared type keeps its base channel.
        fun restoreChannel(
            definition: Definition,
            threshold: AlarmThresholdKey?,
            configuration: AlarmConfiguration?,
            desired: AlarmSoundSettings,
            fallbackChannelId: String,
        ): String? {
            // A custom threshold with no current configuration has no channel to reuse, so it
            // yields null and forces staging below.
            val currentChannelId =
                configuration?.channelId ?: if (threshold == null) definition.id else null
            val currentChannel = currentChannelId?.let { registeredChannel(manager, it) }
            // A configured channel that has disappeared is recreated under its old id, so the
            // comparison and the fallback see real settings. The base channel is never recreated
            // here.
            val currentChannelOrReplacement = currentChannel ?: configuration?.channelId?.let {
                syncAlarmGroup(context, manager, true)
                createAlarmChannel(
                    context,
                    manager,
                    definition,
                    channelId = it,
                    threshold,
                    configuration.sound,
                    fallback = registeredChannel(manager, fallbackChannelId),
                    allowExisting = true,
                )
            }
            // Example: a new custom threshold has configuration == null and always gets a staged
            // channel. A shared type whose category is unchanged keeps its current channel.
            if (
                configuration == null ||
                currentChannelId == null ||
                shouldChangeAlarmChannel(configuration.sound, desired, currentChannelOrReplacement)
            ) {
                val channelId = newChannelId().also(stagedChannels::add)
                syncAlarmGroup(context, manager, true)
                createAlarmChannel(
                    context,
                    manager,
                    definition,
                    channelId,
                    threshold,
                    desired,
                    fallback = currentChannelOrReplacement
                        ?: registeredChannel(manager, fallbackChannelId),
                )
                return channelId
            }
            return configuration.channelId
        }

        val replaced = try {
            // Types that end up on their base channel get no entry, and the database receives only
            // explicit custom ids.
            val sharedChannels = buildMap<String, String> {
                alarmDefinitions.forEach { (type, definition) ->
                    val channelId = restoreChannel(
                        definition,
                        threshold = null,
                        configuration = currentSnapshot.effective(type),
                        desired = shared[type] ?: AlarmSoundSettings(),
                        fallbackChannelId = type,
                    )
                    channelId?.let { put(type, it) }
                }
            }
            // A custom channel copies user settings from the shared channel just chosen for its
            // type, or from the base channel when there is none.
            val customChannels = buildMap<AlarmThresholdKey, String> {
                custom.forEach { (key, desired) ->
                    val definition = alarmDefinitions.getValue(key.type)
                    val channelId = restoreChannel(
                        definition,
                        key,
                        originalCustom[key],
                        desired,
                        fallbackChannelId = sharedChannels[key.type] ?: key.type,
                    )
                    channelId?.let { put(key, it) }
                }
            }
            // The snapshot read at the start is passed along together with the restored data and
            // the chosen channel ids.
            database.replaceAllAlarms(
                alarms,
                shared,
                custom,
                AlarmRestoreChannelIds(sharedChannels, customChannels),
                currentSnapshot,
            )
        } catch (error: Throwable) {
            // Any throwable, not just exceptions, discards the staged channels before it
            // propagates.
            discardStagedChannels()
            throw error
        }
        if (!replaced) {
            discardStagedChannels()
        }
        if (replaced) {
            // Only after a committed replacement are unreferenced custom channels deleted and
            // names refreshed.
            reconcileSavedAlarms(context, manager, database)
        }
        replaced
    }

    /**
     * Rewrites channel names from the current string resources. While any custom alarm channel
     * exists, base alarm names depend on the configuration (the inactive label), so those are left
     * to a locked background sync. The background failure is logged and not rethrown.
     */
    fun refreshExistingChannelNames(
        context: Context,
        runInBackground: (() -> Unit) -> Unit,
    ) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val channels = manager.notificationChannels
        val requestsAlarmChannels = channels.any {
            it.id.startsWith("alarm_settings_")
        }
        channels.forEach { channel ->
            val definition = definitions.find { it.id == channel.id } ?: return@forEach
            if (!definition.alarm || !requestsAlarmChannels) {
                refreshName(context, manager, definition, channel)
            }
        }
        // Only renames an existing group. It never creates the group here.
        syncAlarmGroup(context, manager, createIfMissing = false)
        if (requestsAlarmChannels) {
            runInBackground {
                runCatching {
                    withAlarmChannelLock(context) {
                        syncManagedAlarms(context, manager, readAlarmSnapshot(context), false)
                    }
                }.onFailure {
                    Log.w("NotificationChannels", "Could not refresh alarm channels", it)
                }
            }
        }
    }

    /**
     * Runs action on a snapshot while the lock blocks concurrent channel and database changes.
     */
    fun withCurrentAlarmSnapshot(
        context: Context,
        database: AlarmDatabase,
        action: (AlarmSnapshot) -> Unit,
    ) = withAlarmChannelLock(context) { action(database.snapshot) }

    /**
     * Applies rule changes, then reconciles channels and returns whether reconciling succeeded. If
     * action throws, the exception propagates and reconciling is skipped.
     */
    fun mutateAlarmRules(
        context: Context,
        database: AlarmDatabase,
        action: (AlarmDatabase) -> Unit,
    ): Boolean = withAlarmChannelLock(context) {
        action(database)
        reconcileSavedAlarms(
            context,
            context.getSystemService(NotificationManager::class.java)!!,
            database,
        )
    }

    /**
     * Creates the group and base channels when asked, then reconciles custom channels. With
     * createChannels false, success starts true and only the managed sync can clear it. With true,
     * it starts false and becomes true only if the group sync succeeds. Example: the group fails
     * but every channel syncs, and the result is still false.
     */
    fun syncAlarmChannels(context: Context, createChannels: Boolean): Boolean =
        withAlarmChannelLock(context) {
            val manager = context.getSystemService(NotificationManager::class.java)!!
            val snapshot = readAlarmSnapshot(context)
            var success = !createChannels
            if (createChannels) {
                try {
                    syncAlarmGroup(context, manager, true)
                    success = true
                } catch (_: AlarmChannelRegistrationException) {
                }
                alarmDefinitions.forEach { (type, definition) ->
                    val configuration = snapshot.effective(type)
                    // A type pointed at a custom channel has no base channel created.
                    // syncManagedAlarms handles its custom channel.
                    if (alarmChannelId(type, configuration) != type) return@forEach
                    try {
                        ensureChannel(
                            context,
                            manager,
                            definition,
                            settings = configuration.sound,
                        )
                    } catch (error: RuntimeException) {
                        Log.w(
                            "NotificationChannels",
                            "Could not initialize alarm channel=$type error=${error.javaClass.simpleName}",
                        )
                        success = false
                    }
                }
            }
            AlarmNotifications.reconcileConfiguration(context, snapshot)
            success = syncManagedAlarms(context, manager, snapshot, true) && success
            return@withAlarmChannelLock success
        }

    /**
     * Opens its own database and always closes it, even if reading the snapshot throws.
     */
    fun readAlarmSnapshot(context: Context): AlarmSnapshot {
        val database = AlarmDatabase(context)
        return try {
            database.snapshot
        } finally {
            database.close()
        }
    }

    /**
     * The "alarm_settings_" prefix is what syncManagedAlarms deletes and what
     * refreshExistingChannelNames detects, so custom ids must keep it.
     */
    fun newChannelId() = "alarm_settings_${UUID.randomUUID()}"

    @Synchronized
    fun <T> withAlarmChannelLock(context: Context, action: () -> T): T {
        // The lock file lives in noBackupFilesDir, so it is excluded from backups.
        val lockFile = context.noBackupFilesDir.resolve("alarm-channels.lock")
        RandomAccessFile(lockFile, "rw").use { file ->
            file.channel.lock().use {
                // Returning from inside both use blocks releases the lock and closes the file even
                // when action throws.
                return action()
            }
        }
    }

    /**
     * Reconciles the saved alarm configuration with the registered channels. Failures are logged
     * and reported as `false`.
     */
    fun reconcileSavedAlarms(
        context: Context,
        manager: NotificationManager,
        database: AlarmDatabase,
    ) = runCatching {
        // The snapshot is read again so reconciling sees what was actually committed.
        val snapshot = database.snapshot
        AlarmNotifications.reconcileConfiguration(context, snapshot)
        syncManagedAlarms(context, manager, snapshot, true)
    }.getOrElse { error ->
        Log.w("NotificationChannels", "Could not reconcile saved alarm channels", error)
        false
    }

    /**
     * Collects only custom configurations whose alarm appears in the projected rules and has a
     * threshold key. Configurations stored for other ids are ignored. If two alarms share a key,
     * the later one wins.
     */
    fun customByThreshold(snapshot: AlarmSnapshot): Map<AlarmThresholdKey, AlarmConfiguration> =
        buildMap {
            projectAlarms(snapshot.rules).types
                .flatMap { it.alarms }
                .forEach { alarm ->
                    val key = alarm.thresholdKey ?: return@forEach
                    val configuration = snapshot.custom[alarm.id] ?: return@forEach
                    put(key, configuration)
                }
        }

    /**
     * Renames registered alarm channels, recreates missing custom ones when createChannels is set,
     * marks unused base channels as inactive, and deletes every "alarm_settings_" channel not
     * referenced by the snapshot. Returns false if any step failed. If listing fails, deletion is
     * skipped.
     */
    fun syncManagedAlarms(
        context: Context,
        manager: NotificationManager,
        snapshot: AlarmSnapshot,
        createChannels: Boolean,
    ): Boolean {
        // Channel failures are logged and reported through the returned flag.
        var success = true
        val retainedIds = mutableSetOf<String>()

        // Only RuntimeException is absorbed, so one broken channel doesn't stop the others from
        // syncing.
        fun syncOne(channelId: String, action: () -> Unit) {
            try {
                action()
            } catch (error: RuntimeException) {
                success = false
                Log.w(
                    "NotificationChannels",
                    "Could not synchronize alarm channel=$channelId error=${error.javaClass.simpleName}",
                )
            }
        }

        fun syncChannel(
            definition: Definition,
            threshold: AlarmThresholdKey?,
            configuration: AlarmConfiguration,
            effectiveSourceId: String,
        ) {
            // A configuration without a custom id uses the base channel, which the per-type loop
            // below handles.
            val channelId = configuration.channelId ?: return
            // The id is retained before the attempt, so it survives deletion even when it isn't
            // recreated.
            retainedIds += channelId
            syncOne(channelId) {
                val channel = manager.getNotificationChannel(channelId)
                if (channel != null) {
                    refreshName(
                        manager,
                        channel,
                        alarmName(context, definition, threshold),
                    )
                } else if (createChannels) {
                    syncAlarmGroup(context, manager, true)
                    // The copy prefers the channel the type currently uses, then the base channel.
                    createAlarmChannel(
                        context,
                        manager,
                        definition,
                        channelId,
                        threshold,
                        configuration.sound,
                        allowExisting = true,
                        fallback = manager.getNotificationChannel(effectiveSourceId)
                            ?: manager.getNotificationChannel(definition.id),
                    )
                }
            }
        }

        alarmDefinitions.forEach { (type, definition) ->
            val configuration = snapshot.effective(type)
            syncChannel(definition, threshold = null, configuration, effectiveSourceId = type)
            syncOne(type) {
                manager.getNotificationChannel(type)?.let { channel ->
                    val name = context.getString(definition.name).let {
                        // Example: a type moved to a custom channel renames its base channel
                        // through alarm_inactive_channel_name, formatted with the type name.
                        if (alarmChannelId(type, configuration) != type) {
                            context.getString(R.string.alarm_inactive_channel_name, it)
                        } else {
                            it
                        }
                    }
                    refreshName(manager, channel, name)
                }
            }
        }
        // The custom channel falls back to whichever channel its type currently resolves to.
        customByThreshold(snapshot).forEach { (key, configuration) ->
            syncChannel(
                alarmDefinitions.getValue(key.type),
                key,
                configuration,
                effectiveSourceId = alarmChannelId(key.type, snapshot.effective(key.type)),
            )
        }

        val obsoleteChannels = try {
            manager.notificationChannels
        } catch (error: RuntimeException) {
            Log.w(
                "NotificationChannels",
                "Could not list obsolete alarm channels error=${error.javaClass.simpleName}",
            )
            return false
        }
        obsoleteChannels
            .filter {
                // Only prefixed custom ids are ever deleted. Base and monitoring channels are
                // kept.
                it.id.startsWith("alarm_settings_") && it.id !in retainedIds
            }
            .forEach { channel ->
                Log.i("NotificationChannels", "Removing obsolete alarm channel=${channel.id}")
                syncOne(channel.id) { manager.deleteNotificationChannel(channel.id) }
            }
        return success
    }

    /**
     * Registers an alarm channel that copies user-adjustable properties from fallback, or app
     * defaults when there is none. The requested volume category always sets the audio usage. It
     * reads the channel back and logs any difference. With allowExisting false, a changed
     * importance or sound throws AlarmChannelRegistrationException.
     */
    fun createAlarmChannel(
        context: Context,
        manager: NotificationManager,
        definition: Definition,
        channelId: String,
        alarm: AlarmThresholdKey?,
        settings: AlarmSoundSettings,
        fallback: NotificationChannel?,
        allowExisting: Boolean = false,
    ): NotificationChannel {
        // Copying the fallback keeps a user-lowered importance. Without a fallback, HIGH is used.
        val importance =
            fallback?.importance ?: NotificationManager.IMPORTANCE_HIGH
        // The fallback's sound is copied even when it is null, so a silent channel stays silent.
        val sound =
            if (fallback != null) {
                fallback.sound
            } else {
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            }
        // Usage comes from the requested category, and content type is always sonification.
        // shouldChangeAlarmChannel compares against exactly these attributes.
        val audioAttributes = alarmAudioAttributes(getAudioUsage(settings.volumeCategory))
        val registrationPath = if (allowExisting) "existing-id" else "new-id"
        val operation = "type=${definition.id} threshold=${alarm?.threshold} " +
            "channel=$channelId registration=$registrationPath " +
            "source=${fallback?.id} stream=${settings.volumeCategory} " +
            "requestedUsage=${audioAttributes.usage} " +
            "requestedContentType=${audioAttributes.contentType} " +
            "requestedImportance=$importance requestedHasSound=${sound != null} " +
            "playback=${settings.playback}"
        val registered = try {
            @Suppress("WrongConstant")
            NotificationChannel(
                channelId,
                alarmName(context, definition, alarm),
                importance,
            ).apply {
                // The "alarms" group must already exist, which is why callers run syncAlarmGroup
                // with createIfMissing true first.
                group = "alarms"
                setSound(sound, audioAttributes)
                if (fallback == null) {
                    enableLights(true)
                    lightColor = 0xFF33B5E5.toInt()
                    vibrationPattern = longArrayOf(
                        0,
                        500,
                        500,
                        500,
                        500,
                        1000,
                        1000,
                        1000,
                        1000,
                    )
                    enableVibration(true)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                } else {
                    description = fallback.description
                    enableLights(fallback.shouldShowLights())
                    lightColor = fallback.lightColor
                    // vibrationEffect is only read and set from API 35. Older releases, and
                    // channels without an effect, copy the pattern instead.
                    if (
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM &&
                        fallback.vibrationEffect != null
                    ) {
                        vibrationEffect = fallback.vibrationEffect
                    } else {
                        vibrationPattern = fallback.vibrationPattern
                    }
                    enableVibration(fallback.shouldVibrate())
                    setShowBadge(fallback.canShowBadge())
                    lockscreenVisibility = fallback.lockscreenVisibility
                    // Only request DND bypass with notification-policy access.
                    if (manager.isNotificationPolicyAccessGranted) {
                        setBypassDnd(fallback.canBypassDnd())
                    }
                }
            }.also(manager::createNotificationChannel)
            // The channel is read back because Android may adjust the requested settings, or keep
            // the old ones when the id already existed.
            manager.getNotificationChannel(channelId)
        } catch (error: RuntimeException) {
            // Only the root cause goes into the log. The thrown exception wraps the original
            // error.
            val failure = error.flattenChannelFailure()
            Log.w(
                "NotificationChannels",
                "Failed to register alarm channel $operation error=${failure.javaClass.name} at=${failure.stackTrace.firstOrNull()}",
            )
            throw AlarmChannelRegistrationException("Failed to register alarm channel $operation", error)
        }
        val channel = registered ?: run {
            Log.w("NotificationChannels", "Alarm channel missing after registration $operation")
            throw AlarmChannelRegistrationException(
                "Android did not register the alarm channel"
            )
        }
        val details = registeredAlarmDetails(channel)
        val description = "$operation $details"
        val soundMatches = channel.sound == sound
        // A mismatch here is only logged. The strict check below decides whether it is fatal.
        if (channel.audioAttributes == audioAttributes &&
            channel.importance == importance &&
            soundMatches &&
            (fallback == null || channel.canBypassDnd() == fallback.canBypassDnd())
        ) {
            Log.i("NotificationChannels", "Registered alarm channel $description")
        } else {
            Log.w(
                "NotificationChannels",
                "Android adjusted alarm channel settings $description " +
                    "soundMatches=$soundMatches bypassDnd=${channel.canBypassDnd()}",
            )
        }
        // Importance is compared only when it came from a fallback. Example: fallback importance 3
        // but registered 4 throws, while a channel built from defaults never fails on importance.
        if (!allowExisting) {
            val importanceMatches = fallback?.importance == null ||
                channel.importance == importance
            if (!importanceMatches) {
                throw AlarmChannelRegistrationException("Android changed the alarm channel importance")
            }
            if (!soundMatches) {
                throw AlarmChannelRegistrationException("Android changed the selected alarm sound")
            }
        }
        return channel
    }

    /**
     * Wraps read failures in AlarmChannelRegistrationException so the callers handle a single
     * failure type.
     */
    fun registeredChannel(
        manager: NotificationManager,
        channelId: String,
    ): NotificationChannel? {
        val operation = "read alarm channel=$channelId"
        return try {
            manager.getNotificationChannel(channelId)
        } catch (error: RuntimeException) {
            val failure = error.flattenChannelFailure()
            Log.w(
                "NotificationChannels",
                "Failed to $operation error=${failure.javaClass.name} at=${failure.stackTrace.firstOrNull()}",
            )
            throw AlarmChannelRegistrationException("Failed to $operation", error)
        }
    }

    /**
     * The single builder for alarm audio attributes, kept identical for creating channels and for
     * comparing them.
     */
    fun alarmAudioAttributes(usage: Int): AudioAttributes =
        AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(usage)
            .build()

    /**
     * Produces a log fragment describing the registered audio state, or "registered=false" when
     * there is no channel.
     */
    fun registeredAlarmDetails(channel: NotificationChannel?) = channel?.let { current ->
        "usage=${current.audioAttributes?.usage} " +
            "contentType=${current.audioAttributes?.contentType} " +
            "importance=${current.importance} " +
            "blocked=${current.importance == NotificationManager.IMPORTANCE_NONE} " +
            "hasSound=${current.sound != null}"
    } ?: "registered=false"

    /**
     * Names a channel after its type, adding the formatted threshold for custom channels.
     * Temperature thresholds are tenths of a degree Celsius, and other thresholds are percent.
     * Example: threshold 80 on a charge type formats 0.8 as a percent, such as "80%".
     */
    fun alarmName(
        context: Context,
        definition: Definition,
        threshold: AlarmThresholdKey?,
    ): String {
        val type = context.getString(definition.name)
        if (threshold == null) return type
        // Formatting uses the first locale of the current configuration.
        val locale = context.resources.configuration.locales[0]
        val value = when (threshold.type) {
            "temp_drops", "temp_rises" -> {
                val preferences = context.getSharedPreferences(
                    "codes.swistak.batterymonitor_preferences",
                    Context.MODE_PRIVATE,
                )
                val fahrenheit = temperatureUnit(
                    preferences,
                    context.getString(R.string.default_temperature_unit),
                ).convertToFahrenheit
                // Example: threshold 375 gives 37.5 °C. In Fahrenheit, 375 × 1.8 = 675.0, which
                // rounds to 675, then 675 / 10 = 67.5, and 67.5 + 32 = 99.5 °F.
                val measurement = if (fahrenheit) {
                    Measure(
                        32 + ((threshold.threshold * 1.8).roundToInt() / 10.0),
                        MeasureUnit.FAHRENHEIT,
                    )
                } else {
                    Measure(threshold.threshold / 10.0, MeasureUnit.CELSIUS)
                }
                MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.SHORT)
                    .format(measurement)
            }
            else -> NumberFormat.getPercentInstance(locale)
                .format(threshold.threshold / 100.0)
        }
        // Type name and value are combined through the alarm_custom_channel_name format resource.
        return context.getString(R.string.alarm_custom_channel_name, type, value)
    }

    /**
     * Creates or renames the "alarms" group. It does nothing when the name already matches, or
     * when the group is absent and createIfMissing is false. Failures become
     * AlarmChannelRegistrationException.
     */
    fun syncAlarmGroup(
        context: Context,
        manager: NotificationManager,
        createIfMissing: Boolean,
    ) {
        try {
            val current = manager.notificationChannelGroups
                .find { it.id == "alarms" }
            if (current == null && !createIfMissing) return
            val name = context.getString(R.string.channel_group_name_alarms)
            if (current?.name?.toString() == name) return
            manager.createNotificationChannelGroup(
                NotificationChannelGroup("alarms", name).apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // Any existing description is carried over, so renaming doesn't clear it.
                        // The setter is only used on API 28 and later.
                        description = current?.description
                    }
                },
            )
        } catch (error: RuntimeException) {
            val failure = error.flattenChannelFailure()
            Log.w(
                "NotificationChannels",
                "Failed to synchronize alarm channel group=alarms error=${failure.javaClass.name} at=${failure.stackTrace.firstOrNull()}",
            )
            throw AlarmChannelRegistrationException(
                "Failed to synchronize alarm channel group=alarms",
                error,
            )
        }
    }

    /**
     * Uses the cause when there is one, so logs name the underlying error rather than the wrapper.
     */
    private fun RuntimeException.flattenChannelFailure() =
        (cause ?: this)

    /**
     * The forward mapping that registeredVolumeCategory inverts.
     */
    fun getAudioUsage(volumeCategory: AlarmVolumeCategory) =
        when (volumeCategory) {
            AlarmVolumeCategory.ALARMS -> AudioAttributes.USAGE_ALARM
            AlarmVolumeCategory.MEDIA -> AudioAttributes.USAGE_MEDIA
            AlarmVolumeCategory.NOTIFICATIONS -> AudioAttributes.USAGE_NOTIFICATION
        }

    /**
     * Creates only the main channel, as a foreground channel, without touching alarm state or the
     * lock.
     */
    fun ensureForegroundChannelCreated(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        ensureChannel(
            context,
            manager,
            mainChannel,
            foreground = true,
        )
    }

    /**
     * Monitoring channels are created first, without the lock. The alarm sync then takes the lock,
     * and its result is ignored here.
     */
    fun ensureChannelsCreated(context: Context) {
        ensureMonitoringChannelsCreated(context)
        syncAlarmChannels(context, true)
    }

    fun ensureMonitoringChannelsCreated(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        definitions.forEach { definition ->
            if (!definition.alarm) ensureChannel(context, manager, definition)
        }
    }

    /**
     * Creates a channel only when its id is missing. Existing monitoring channels just get their
     * name refreshed, and existing alarm channels are left alone. Missing alarm channels go
     * through createAlarmChannel with defaults. Monitoring channels are silent and low importance.
     */
    fun ensureChannel(
        context: Context,
        manager: NotificationManager,
        definition: Definition,
        foreground: Boolean = false,
        settings: AlarmSoundSettings = AlarmSoundSettings(),
    ) {
        val channel = manager.getNotificationChannel(definition.id)
        if (channel != null) {
            if (!definition.alarm) refreshName(context, manager, definition, channel)
            return
        }
        if (definition.alarm) {
            createAlarmChannel(
                context,
                manager,
                definition,
                definition.id,
                alarm = null,
                settings = settings,
                fallback = null,
                allowExisting = true,
            )
            return
        }
        manager.createNotificationChannel(
            NotificationChannel(
                definition.id,
                context.getString(definition.name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                setSound(null, null)
                enableLights(false)
                enableVibration(false)
                setShowBadge(false)
                // Foreground channels keep the system's default lock-screen visibility.
                if (!foreground) {
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }
            },
        )
    }

    /**
     * Refreshes a channel's name from its definition's string resource.
     */
    fun refreshName(
        context: Context,
        manager: NotificationManager,
        definition: Definition,
        channel: NotificationChannel,
    ) {
        refreshName(manager, channel, context.getString(definition.name))
    }

    /**
     * Writes only when the name differs. Re-registering an existing id updates its name without
     * resetting the user's sound or importance.
     */
    fun refreshName(
        manager: NotificationManager,
        channel: NotificationChannel,
        name: String,
    ) {
        if (channel.name.toString() != name) {
            channel.name = name
            manager.createNotificationChannel(channel)
        }
    }
}
