/*
 * Shows a dialog for editing an alarm channel's playback mode and volume category, and turns the
 * user's choice into a save request. AlarmSettingsDialog takes a snapshot of the configuration it
 * opened with and keeps the edited choices in saveable state. A confirm either goes straight to
 * onSave or passes through a second confirmation step held in pendingAction. AlarmSettingsChoices
 * draws each option list as an accessible radio group, and describeAlarmUsageMismatch and the
 * label extension turn categories and a registered usage into text. The caller owns the stored
 * configuration and the saving, error and status flags, which the dialog only reads.
 */
package codes.swistak.batterymonitor.ui.alarms

import android.content.res.Resources
import android.os.Build
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.alarms.AlarmConfiguration
import codes.swistak.batterymonitor.alarms.AlarmPlayback
import codes.swistak.batterymonitor.alarms.AlarmSoundSettings
import codes.swistak.batterymonitor.alarms.AlarmVolumeCategory
import codes.swistak.batterymonitor.monitoring.notifications.AlarmAudioUsageMismatch
import codes.swistak.batterymonitor.monitoring.notifications.NotificationChannels
import codes.swistak.batterymonitor.ui.components.applicationDialogsAllowed

/**
 * Maps each volume category to its string resource id; the when is exhaustive over the enum, so a
 * new category fails to compile until it gets a label here.
 */
val AlarmVolumeCategory.label: Int
    get() =
        when (this) {
            AlarmVolumeCategory.NOTIFICATIONS -> R.string.alarms_volume_notifications
            AlarmVolumeCategory.ALARMS -> R.string.alarms_volume_alarms
            AlarmVolumeCategory.MEDIA -> R.string.alarms_volume_media
        }

/**
 * Builds the text explaining that a channel's registered audio usage differs from the requested
 * category. The registered side is the category label when NotificationChannels maps the usage to
 * a category, the unknown status when the usage is null, and otherwise the unknown status followed
 * by the raw usage value in parentheses, so an unmapped usage still shows its value.
 */
fun describeAlarmUsageMismatch(resources: Resources, mismatch: AlarmAudioUsageMismatch): String {
    val registeredUsage = mismatch.registeredUsage
    val category = NotificationChannels.registeredVolumeCategory(registeredUsage)
    val registered =
        if (category != null) {
            resources.getString(category.label)
        } else if (registeredUsage == null) {
            resources.getString(R.string.status_unknown)
        } else {
            resources.getString(R.string.status_unknown) + " (" + registeredUsage + ")"
        }
    return resources.getString(
        R.string.alarms_volume_mismatch,
        resources.getString(mismatch.requested.label),
        registered,
    )
}

/**
 * Dialog for an alarm channel's playback and volume settings. Changing the volume category of
 * an existing channel asks to replace the channel first.
 */
@Composable
internal fun AlarmSettingsDialog(
    channelName: String,
    current: AlarmSoundSettings,
    configuration: AlarmConfiguration?,
    isNewChannel: Boolean,
    enabled: Boolean,
    isSaving: Boolean,
    errorMessage: String?,
    statusMessage: String?,
    onDismissError: () -> Unit,
    onDismiss: () -> Unit,
    onOpenSettings: () -> Unit,
    mismatch: AlarmAudioUsageMismatch?,
    onSave: (
        previous: AlarmConfiguration?,
        sound: AlarmSoundSettings,
        action: AlarmChannelSaveAction,
    ) -> Unit,
) {
    // The configuration as it was when the dialog was first shown.
    val savedPlayback = rememberSaveable { mutableStateOf(configuration?.sound?.playback) }.value
    val savedVolumeCategory = rememberSaveable { mutableStateOf(configuration?.sound?.volumeCategory) }.value
    val savedChannelId = rememberSaveable { mutableStateOf(configuration?.channelId) }.value
    // The snapshot is rebuilt only when both sound fields were present at first show; with no
    // configuration then, it stays null, so a configuration that is still null later counts as
    // unchanged.
    val savedConfiguration =
        if (savedPlayback != null && savedVolumeCategory != null) {
            AlarmConfiguration(AlarmSoundSettings(savedPlayback, savedVolumeCategory), savedChannelId)
        } else {
            null
        }

    // Edited choices start from current, not from the snapshot, and survive recreation; later
    // changes to current do not reset them because the initializers run only once.
    var playback by rememberSaveable { mutableStateOf(current.playback) }
    var volumeCategory by rememberSaveable { mutableStateOf(current.volumeCategory) }

    /** The action to carry out if the user confirms instead of cancelling. */
    var pendingAction by rememberSaveable { mutableStateOf<AlarmChannelSaveAction?>(null) }

    // Returns only after every rememberSaveable call, so the edited choices and pending action are
    // kept while dialogs are suppressed and reappear intact once dialogs are allowed again.
    if (!applicationDialogsAllowed()) return

    // Editing is blocked once the stored configuration no longer matches the one first shown.
    val unchanged = savedConfiguration == configuration
    val canEdit = enabled && unchanged
    // A conflict overrides everything else; otherwise a save error wins over a status message, and
    // null hides the error line in both dialogs.
    val displayedError =
        if (!unchanged) {
            stringResource(R.string.alarms_conflict)
        } else {
            errorMessage ?: statusMessage
        }
    // Copied to a local so the smart cast to non-null holds inside the lambdas below; a non-null
    // action replaces the settings dialog with a confirmation step, and null shows the settings.
    val pendingHere = pendingAction
    if (pendingHere != null) {
        val isRepair = pendingHere == AlarmChannelSaveAction.REPAIR
        // Cancelling or dismissing only clears pendingAction and returns to the settings with the
        // edits kept, and neither works while a save is running; confirming sends the snapshot as
        // previous, not the live configuration, together with the edited choices and the pending
        // action.
        AlertDialog(
            onDismissRequest = { if (!isSaving) pendingAction = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        onSave(savedConfiguration, AlarmSoundSettings(playback, volumeCategory), pendingHere)
                    },
                    enabled = canEdit,
                ) {
                    Text(
                        stringResource(
                            if (isRepair) R.string.alarms_retry_volume else R.string.charging_diagnostics_save
                        )
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingAction = null }, enabled = !isSaving) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = {
                Text(
                    stringResource(
                        if (isRepair) {
                            R.string.alarms_retry_volume
                        } else {
                            R.string.alarms_replace_channel_title
                        }
                    )
                )
            },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // REPLACE and REPAIR show the same replace-channel message; only the title and
                    // confirm label differ.
                    Text(stringResource(R.string.alarms_replace_channel_message))
                    if (displayedError != null) {
                        Text(
                            text = displayedError,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
        )
    } else {
        AlertDialog(
            onDismissRequest = { if (!isSaving) onDismiss() },
            confirmButton = {
                TextButton(
                    onClick = {
                        val settings = AlarmSoundSettings(playback, volumeCategory)
                        val savedVolume = savedVolumeCategory ?: AlarmVolumeCategory.NOTIFICATIONS
                        // A different volume category on an existing channel needs the channel replaced.
                        if (!isNewChannel && settings.volumeCategory != savedVolume) {
                            // Example: an existing channel saved with ALARMS and now set to MEDIA
                            // goes to the REPLACE confirmation, while one left at ALARMS saves at
                            // once; with no snapshot the comparison is against NOTIFICATIONS.
                            pendingAction = AlarmChannelSaveAction.REPLACE
                        } else {
                            // New channels and unchanged categories skip confirmation, even when
                            // playback changed.
                            onSave(
                                savedConfiguration,
                                settings,
                                AlarmChannelSaveAction.SAVE,
                            )
                        }
                    },
                    enabled = canEdit,
                ) { Text(stringResource(R.string.charging_diagnostics_save)) }
            },
            dismissButton = {
                TextButton(onClick = onDismiss, enabled = !isSaving) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = { Text(stringResource(R.string.custom_alarms_settings)) },
            text = {
                Column(
                    Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        channelName,
                        style = MaterialTheme.typography.titleSmall,
                        fontStyle = FontStyle.Italic,
                    )
                    // Playback is limited to ONCE and REPEAT, and the help line below appears only
                    // while REPEAT is selected.
                    AlarmSettingsChoices(
                        labelRes = R.string.alarms_playback,
                        choices =
                            listOf(
                                AlarmPlayback.ONCE to R.string.alarms_playback_once,
                                AlarmPlayback.REPEAT to R.string.alarms_playback_repeat,
                            ),
                        selected = playback,
                        enabled = canEdit,
                        onSelect = { playback = it },
                    )
                    if (playback == AlarmPlayback.REPEAT) {
                        Text(
                            stringResource(R.string.alarms_playback_help),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Offers every volume category in enum declaration order, labelled through the
                    // label extension.
                    AlarmSettingsChoices(
                        labelRes = R.string.alarms_volume_category,
                        choices = AlarmVolumeCategory.entries.map { it to it.label },
                        selected = volumeCategory,
                        enabled = canEdit,
                        onSelect = { volumeCategory = it },
                    )
                    val volumeHelp =
                        when {
                            // The media-specific help is used only for MEDIA on VANILLA_ICE_CREAM
                            // and later; other categories and earlier versions get the general
                            // help.
                            volumeCategory == AlarmVolumeCategory.MEDIA && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM ->
                                R.string.alarms_volume_media_help

                            else -> R.string.alarms_volume_help
                        }
                    Text(stringResource(volumeHelp), style = MaterialTheme.typography.bodySmall)
                    // The mismatch note and repair button appear only for an existing channel
                    // whose selected category is the one the mismatch was requested for; choosing
                    // another category hides them.
                    if (!isNewChannel && mismatch != null && volumeCategory == mismatch.requested) {
                        val resources = LocalResources.current
                        Text(
                            describeAlarmUsageMismatch(resources, mismatch),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Repair is disabled once playback differs from current, because REPAIR
                        // sends both edited choices to onSave and would carry a playback change
                        // along with it.
                        TextButton(
                            onClick = { pendingAction = AlarmChannelSaveAction.REPAIR },
                            enabled = canEdit && playback == current.playback,
                        ) { Text(stringResource(R.string.custom_alarms_fallback_retry)) }
                    }
                    // Opening the system settings is offered only for existing channels; it stays
                    // usable when editing is blocked by a conflict, but not while saving.
                    if (!isNewChannel) {
                        TextButton(onClick = onOpenSettings, enabled = !isSaving) {
                            Text(stringResource(R.string.alarms_open_settings))
                        }
                    }
                    if (displayedError != null) {
                        Text(
                            text = displayedError,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    // The close button appears only when errorMessage is set, even if the conflict
                    // text is what is shown, and it clears the error through onDismissError.
                    if (errorMessage != null) {
                        TextButton(onClick = onDismissError, enabled = !isSaving) {
                            Text(stringResource(R.string.action_close))
                        }
                    }
                }
            },
        )
    }
}

/**
 * Draws a titled radio group in which each row is a single selectable target. The radio itself has
 * a null onClick, so clicks and accessibility come from the row with its Role.RadioButton. The
 * column is marked as a selectableGroup, and the title is a heading.
 */
@Composable
internal fun <T> AlarmSettingsChoices(
    @StringRes labelRes: Int,
    choices: List<Pair<T, Int>>,
    selected: T,
    enabled: Boolean,
    onSelect: (T) -> Unit,
) {
    Column(Modifier.selectableGroup()) {
        Text(
            stringResource(labelRes),
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleSmall,
        )
        // A row is selected by equality with selected, so a selected value missing from choices
        // leaves every row unselected.
        choices.forEach { (choice, labelId) ->
            Row(
                modifier =
                    Modifier.fillMaxWidth()
                        .heightIn(min = 40.dp)
                        .selectable(
                            selected = choice == selected,
                            enabled = enabled,
                            role = Role.RadioButton,
                            onClick = { onSelect(choice) },
                        ),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = choice == selected, onClick = null, enabled = enabled)
                Text(stringResource(labelId))
            }
        }
    }
}
