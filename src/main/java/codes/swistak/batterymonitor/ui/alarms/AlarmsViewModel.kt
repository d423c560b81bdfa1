/*
 * Holds the alarms section's state and carries out its changes. refresh reads the stored alarms,
 * their sound settings and the registered alarm channels on the IO dispatcher; every change goes
 * through NotificationChannels, which runs it under the alarm channel lock and reconciles the
 * channels afterwards, and then refreshes. The database refuses stale or duplicate changes, and
 * those refusals come back here as the draft's conflict or collision, or as a notice for changes
 * made from the list. The open threshold draft is kept in the SavedStateHandle through
 * toBundle/restoreDraft, so it survives recreation.
 */
package codes.swistak.batterymonitor.ui.alarms

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.alarms.AlarmCollisionException
import codes.swistak.batterymonitor.alarms.AlarmConfiguration
import codes.swistak.batterymonitor.alarms.AlarmConflictException
import codes.swistak.batterymonitor.alarms.AlarmDatabase
import codes.swistak.batterymonitor.alarms.AlarmRule
import codes.swistak.batterymonitor.alarms.AlarmSnapshot
import codes.swistak.batterymonitor.alarms.AlarmSoundSettings
import codes.swistak.batterymonitor.alarms.LogicalAlarm
import codes.swistak.batterymonitor.alarms.projectAlarms
import codes.swistak.batterymonitor.alarms.requireAlarmMembers
import codes.swistak.batterymonitor.alarms.thresholdCollision
import codes.swistak.batterymonitor.monitoring.MonitoringDesiredState
import codes.swistak.batterymonitor.monitoring.charginglimit.DeviceChargingLimitProvider
import codes.swistak.batterymonitor.monitoring.notifications.AlarmSettingsSaveResult
import codes.swistak.batterymonitor.monitoring.notifications.NotificationChannels
import codes.swistak.batterymonitor.privileged.PrivilegedAccess
import codes.swistak.batterymonitor.settings.temperatureUnit
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlarmsViewModel(
    application: Application,
    private val savedState: SavedStateHandle,
) : AndroidViewModel(application) {
    /** Tests replace it to run the reads and writes inline. */
    internal var ioDispatcher: CoroutineDispatcher = Dispatchers.IO
    private val preferences = application.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)
    private val databaseDelegate = lazy { AlarmDatabase(application) }
    private val database by databaseDelegate

    internal var state by mutableStateOf(AlarmsState(draft = AlarmsViewModelKt.restoreDraft(savedState.get<Bundle>(KEY_DRAFT))))
        private set

    /** Whether temperatures are shown in Fahrenheit, read from the settings on every refresh. */
    var convertFahrenheit by mutableStateOf(false)
        private set

    private val chargingTargetState = AlarmChargingTargetState(
        preferences,
        viewModelScope,
        createProvider = {
            DeviceChargingLimitProvider(application) {
                preferences.getBoolean("use_privileged_access", false) && PrivilegedAccess.isEnabled
            }
        },
        accessChanges = PrivilegedAccess.accessChanges,
        prepareAccess = { PrivilegedAccess.isEnabled = preferences.getBoolean("use_privileged_access", false) },
    )

    /** The charging target the "charging target reached" alarm fires at, read while the section is active. */
    val chargingTarget: StateFlow<Int?> = chargingTargetState.target

    private var refreshGeneration = 0L

    /** Reading the charging target only matters while the section is shown. */
    fun setTargetActive(active: Boolean) = chargingTargetState.setActive(active)

    fun refresh() {
        val request = ++refreshGeneration
        convertFahrenheit = temperatureUnit(
            preferences,
            getApplication<Application>().getString(R.string.default_temperature_unit),
        ).convertToFahrenheit
        viewModelScope.launch {
            val loaded = runCatching { withContext(ioDispatcher) { readScreen() } }
            // A later refresh supersedes this one.
            if (request != refreshGeneration) return@launch
            loaded.onSuccess { screen ->
                update {
                    val rules = screen.snapshot.rules
                    it.copy(
                        rules = rules,
                        projection = projectAlarms(rules),
                        alarmSnapshot = screen.snapshot,
                        channels = screen.channels,
                        notificationsBlocked = screen.notificationsBlocked,
                        groupBlocked = screen.groupBlocked,
                        monitoringDesired = screen.monitoringDesired,
                        hasSnapshot = true,
                        loading = false,
                        readError = null,
                        draftConflict = it.draft?.let { draft -> membersChanged(draft, rules) } ?: false,
                        collisionId = it.draft?.let { draft -> collisionFor(draft, rules) },
                    )
                }
            }.onFailure { error ->
                update { it.copy(loading = false, readError = error.message ?: error.javaClass.name) }
            }
        }
    }

    private class Screen(
        val snapshot: AlarmSnapshot,
        val channels: Map<String, AlarmChannelInfo>,
        val notificationsBlocked: Boolean,
        val groupBlocked: Boolean,
        val monitoringDesired: Boolean,
    )

    private fun readScreen(): Screen {
        val context = getApplication<Application>()
        val manager = checkNotNull(context.getSystemService(NotificationManager::class.java))
        val snapshot = database.snapshot
        // Every channel an alarm may post on: each type's effective channel and every custom one.
        val configurations = NotificationChannels.alarmDefinitions.keys.map { it to snapshot.effective(it) } +
            snapshot.custom.mapNotNull { (id, configuration) ->
                snapshot.rules.firstOrNull { it.id == id }?.let { it.type to configuration }
            }
        val channels = configurations.associate { (type, configuration) ->
            val channel = NotificationChannels.registeredChannel(manager, NotificationChannels.alarmChannelId(type, configuration))
            NotificationChannels.alarmChannelId(type, configuration) to AlarmChannelInfo(
                available = channel != null,
                blocked = channel?.importance == NotificationManager.IMPORTANCE_NONE,
                sound = channel?.sound != null,
                vibration = channel?.shouldVibrate() == true,
                usageMismatch = NotificationChannels.audioUsageMismatch(configuration.sound.volumeCategory, channel),
            )
        }
        return Screen(
            snapshot,
            channels,
            notificationsBlocked = !manager.areNotificationsEnabled(),
            groupBlocked = Build.VERSION.SDK_INT >= 28 && manager.getNotificationChannelGroup("alarms")?.isBlocked == true,
            monitoringDesired = MonitoringDesiredState.read(context),
        )
    }

    private fun update(transform: (AlarmsState) -> AlarmsState) {
        val next = transform(state)
        if (next.draft != state.draft) savedState[KEY_DRAFT] = next.draft?.let(AlarmsViewModelKt::toBundle)
        state = next
    }

    private fun membersChanged(draft: AlarmDraft, rules: List<AlarmRule>) =
        draft.members.isNotEmpty() && runCatching { requireAlarmMembers(rules, draft.members) }.isFailure

    private fun collisionFor(draft: AlarmDraft, rules: List<AlarmRule>): Int? =
        if (!validAlarmDraft(draft)) null
        else thresholdCollision(rules, draft.type, draft.threshold, draft.members.map { it.id })?.id

    private fun alarm(id: Int): LogicalAlarm? =
        state.projection.types.flatMap { it.alarms }.firstOrNull { it.id == id }

    /** Opens the editor for a new threshold of a type with bounds. */
    fun addThreshold(type: String) {
        val locale = Locale.getDefault()
        update {
            it.copy(
                draft = AlarmDraft(type = type, thresholdInput = "", initialInput = "", inputLocale = locale.toLanguageTag(), inputFahrenheit = convertFahrenheit),
                collisionId = null,
                draftConflict = false,
                error = null,
            )
        }
    }

    /** Opens the editor for a stored alarm; an id that is not listed, or has no threshold, is ignored. */
    fun editAlarm(id: Int) {
        val alarm = alarm(id)?.takeIf { it.thresholdKey != null } ?: return
        val locale = Locale.getDefault()
        val threshold = alarm.members.first().threshold
        val input = alarmThresholdInput(AlarmDraft(type = alarm.type, threshold = threshold), convertFahrenheit, locale)
        update {
            it.copy(
                draft = AlarmDraft(
                    id = alarm.id,
                    enabled = alarm.enabled,
                    type = alarm.type,
                    threshold = threshold,
                    thresholdInput = input,
                    members = alarm.members,
                    initialInput = input,
                    inputLocale = locale.toLanguageTag(),
                    inputFahrenheit = convertFahrenheit,
                ),
                collisionId = null,
                draftConflict = false,
                error = null,
            )
        }
    }

    /**
     * Input equal to what the editor opened with keeps the stored threshold, so a Fahrenheit
     * round trip cannot shift it by a tenth.
     */
    fun changeDraftInput(input: String) {
        val draft = state.draft ?: return
        val threshold = if (input == draft.initialInput) draft.originalThreshold
        else parseAlarmThreshold(draft.type, input, draft.inputFahrenheit, Locale.forLanguageTag(draft.inputLocale.orEmpty()))?.toString().orEmpty()
        val next = draft.copy(thresholdInput = input, threshold = threshold)
        update { it.copy(draft = next, collisionId = collisionFor(next, it.rules), error = null) }
    }

    /** Switches the editor to the alarm the entered threshold collides with. */
    fun editExistingThreshold() {
        state.collisionId?.let(::editAlarm)
    }

    fun dismissDraft() = update { it.copy(draft = null, collisionId = null, draftConflict = false, error = null) }

    fun saveDraft() {
        val draft = state.draft ?: return
        if (!state.canMutate || !validAlarmDraft(draft)) return
        mutate(
            draft = true,
            change = { database -> database.saveThreshold(draft.type, draft.threshold, draft.members) },
            onSuccess = { id ->
                update { it.copy(draft = null, collisionId = null, draftConflict = false, revealType = draft.type, revealId = id) }
            },
        )
    }

    fun deleteDraft() {
        val draft = state.draft ?: return
        if (!state.canMutate || draft.members.isEmpty()) return
        mutate(
            draft = true,
            change = { database -> database.deleteLogicalAlarm(draft.members) },
            onSuccess = { update { it.copy(draft = null, collisionId = null, draftConflict = false) } },
        )
    }

    /** With no alarm, enables a type without bounds by creating its single row. */
    fun setEnabled(type: String, alarm: LogicalAlarm?, enabled: Boolean) {
        if (!state.canMutate) return
        mutate(change = { database -> database.setLogicalEnabled(type, alarm?.members.orEmpty(), enabled) })
    }

    /** Disables or deletes one stored rule that the list cannot show as an alarm. */
    fun recoverInvalid(rule: AlarmRule, delete: Boolean) {
        if (!state.canMutate) return
        mutate(
            change = { database ->
                if (delete) database.deleteLogicalAlarm(listOf(rule))
                else database.setLogicalEnabled(rule.type, listOf(rule), false)
            },
        )
    }

    /** Drops a threshold's own sound settings, so its type's settings apply again. */
    fun removeCustomSettings(alarm: LogicalAlarm, configuration: AlarmConfiguration) {
        if (!state.canMutate) return
        mutate(change = { database -> database.saveCustomSettings(alarm, configuration, null) })
    }

    /**
     * Saves a type's shared settings (no alarm id) or one threshold's own settings. onSaved runs
     * after a save that left no audio usage mismatch, which the dialog otherwise keeps showing.
     */
    fun saveSettings(
        type: String,
        alarmId: Int?,
        previous: AlarmConfiguration?,
        sound: AlarmSoundSettings,
        action: AlarmChannelSaveAction,
        onSaved: () -> Unit,
    ) {
        if (!state.canMutate) return
        val alarm = alarmId?.let { alarm(it) ?: return }
        update { it.copy(busy = true, error = null, savedUsageMismatch = null) }
        viewModelScope.launch {
            val result = runCatching {
                withContext(ioDispatcher) {
                    NotificationChannels.saveAlarmSettings(
                        getApplication(),
                        database,
                        type,
                        alarm,
                        previous,
                        sound,
                        allowChannelChange = action != AlarmChannelSaveAction.SAVE,
                        replaceChannel = action == AlarmChannelSaveAction.REPAIR,
                    )
                }
            }
            result.onSuccess { saved: AlarmSettingsSaveResult ->
                update { it.copy(busy = false, savedUsageMismatch = saved.usageMismatch) }
                if (saved.usageMismatch == null) onSaved()
            }.onFailure { error ->
                // A conflict shows in the dialog once the refresh below changes its configuration.
                update { it.copy(busy = false, error = if (error is AlarmConflictException) null else error.message ?: error.javaClass.name) }
            }
            refresh()
        }
    }

    /** The channel a type or threshold posts on, created first if it went missing. */
    suspend fun alarmChannelId(type: String, alarmId: Int?): String? {
        // A threshold without its own settings posts on its type's channel.
        val thresholdId = alarmId?.takeIf { it in state.alarmSnapshot.custom }
        return withContext(ioDispatcher) { NotificationChannels.ensureAlarmChannel(getApplication(), type, thresholdId) }
    }

    fun settingsClosed() = update { it.copy(error = null, savedUsageMismatch = null) }

    fun clearError() = update { it.copy(error = null) }

    fun clearNotice() = update { it.copy(notice = null) }

    fun clearReveal() = update { it.copy(revealType = null, revealId = null) }

    /**
     * Runs one change under the channel lock and refreshes afterwards. A refusal of the draft's
     * change marks the draft (collision or conflict); a conflict of a change made from the list
     * becomes the notice.
     */
    private fun <T> mutate(
        draft: Boolean = false,
        change: (AlarmDatabase) -> T,
        onSuccess: (T) -> Unit = {},
    ) {
        update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            val result = runCatching {
                withContext(ioDispatcher) {
                    var value: Result<T>? = null
                    NotificationChannels.mutateAlarmRules(getApplication(), database) { value = Result.success(change(it)) }
                    checkNotNull(value).getOrThrow()
                }
            }
            update { it.copy(busy = false) }
            result.onSuccess(onSuccess).onFailure { error ->
                update {
                    when {
                        draft && error is AlarmCollisionException -> it.copy(collisionId = error.existing.id)
                        draft && error is AlarmConflictException -> it.copy(draftConflict = true)
                        error is AlarmConflictException -> it.copy(notice = R.string.alarms_conflict)
                        else -> it.copy(error = error.message ?: error.javaClass.name)
                    }
                }
            }
            refresh()
        }
    }

    override fun onCleared() {
        if (databaseDelegate.isInitialized()) database.close()
    }

    private companion object {
        const val KEY_DRAFT = "alarm_draft"
    }
}
