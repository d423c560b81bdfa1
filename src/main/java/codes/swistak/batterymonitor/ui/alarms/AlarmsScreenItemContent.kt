/*
 * Renders one alarm row in the list. It looks up the alarm at the given index, checks the state's
 * snapshot for a custom configuration keyed by that alarm's id, and hands both to ThresholdRow
 * along with the mutation gate. Each ThresholdRow callback is an action object built inside
 * remember. That object is rebuilt only when the callbacks, delegates, type, alarm or
 * configuration it captures change, and is otherwise reused across recompositions.
 */
package codes.swistak.batterymonitor.ui.alarms

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import codes.swistak.batterymonitor.alarms.AlarmConfiguration
import codes.swistak.batterymonitor.alarms.LogicalAlarm

/** Content of one alarm row in the alarms list: the threshold row for the alarm at [index]. */
@Composable
internal fun LazyItemScope.AlarmsScreenItemContent(
    index: Int,
    items: List<LogicalAlarm>,
    state: AlarmsState,
    convertFahrenheit: Boolean,
    onEdit: (Int) -> Unit,
    settingsAlarmIdDelegate: MutableState<Int?>,
    settingsTypeDelegate: MutableState<String?>,
    type: String,
    onChannelSettings: (String, Int?) -> Unit,
    onRemoveCustomSettings: (LogicalAlarm, AlarmConfiguration) -> Unit,
    onEnabled: (String, LogicalAlarm, Boolean) -> Unit,
) {
    // List indexing throws if index is outside items, so the caller must take index from this same
    // list.
    val alarm = items[index]
    // Null when the alarm id has no custom entry. That null drives hasCustomSettings and is also
    // captured by the remove action.
    val configuration = state.alarmSnapshot.custom[alarm.id]
    ThresholdRow(
            alarm =
                alarm,
            convertFahrenheit = convertFahrenheit,
            canMutate = state.canMutate,
            hasCustomSettings =
                configuration != null,
            onEdit = remember(onEdit, alarm) { OnEditAlarmClick(onEdit, alarm) },
            onCustomSettings =
                remember(
                    settingsAlarmIdDelegate,
                    settingsTypeDelegate,
                    type,
                    alarm,
                ) {
                    // This action captures the two MutableState holders themselves rather than
                    // their current values. Keying on the holders keeps it stable while their
                    // contents change.
                    ShowAlarmSettingsClick(
                        type,
                        alarm,
                        settingsAlarmIdDelegate,
                        settingsTypeDelegate,
                    )
                },
            onChannelSettings =
                remember(onChannelSettings, type, alarm) {
                    ChannelSettingsClick(onChannelSettings, type, alarm)
                },
            onRemoveCustomSettings =
                remember(
                    configuration,
                    onRemoveCustomSettings,
                    alarm,
                ) {
                    // Configuration is a remember key, so adding, replacing or removing an alarm's
                    // custom entry rebuilds this action. Otherwise it would keep passing the
                    // configuration it first captured.
                    RemoveCustomSettingsClick(
                        configuration,
                        onRemoveCustomSettings,
                        alarm,
                    )
                },
            onEnabledChange =
                remember(onEnabled, type, alarm) {
                    // Keyed on type as well as alarm, so the same alarm shown under another type
                    // gets an action carrying that type.
                    EnabledChangeListener(onEnabled, type, alarm)
                },
        )
}
