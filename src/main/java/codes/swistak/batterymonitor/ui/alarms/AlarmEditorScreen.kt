/*
 * Shows the add-or-edit dialog for one battery alarm threshold and, for an existing alarm, a
 * delete confirmation. Everything it renders comes from the `AlarmsState` passed in, and every
 * action goes back to the caller through the callbacks. The only state it keeps itself is a saved
 * `confirmDelete` flag and a focus requester. That flag switches between the two dialogs, so at
 * most one of them is on screen. Both dialogs render only while `applicationDialogsAllowed()`
 * returns true.
 */
package codes.swistak.batterymonitor.ui.alarms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.ui.components.applicationDialogsAllowed
import java.util.Locale

/**
 * Renders nothing unless `state.draft` is set. Validation, the bounds and the input formatting
 * come from helper functions that take the draft's type and its Fahrenheit flag.
 */
@Composable
internal fun ThresholdDialog(
    state: AlarmsState,
    onValueChanged: (String) -> Unit,
    onSave: () -> Unit,
    onDeleteConfirmed: () -> Unit,
    onDismissed: () -> Unit,
    onFocusRelease: () -> Unit,
    onEditCollision: () -> Unit,
    onReturnToList: () -> Unit,
) {
    // With no draft there is nothing to edit, so the composable returns before any state is
    // remembered or any dialog is shown.
    val draft = state.draft ?: return
    // Any alarm type whose id starts with "temp_" counts as a temperature alarm, and that choice
    // drives the unit, the keyboard and the range hint below.
    val temperature = draft.type.startsWith("temp_")
    // For example, a "temp_" draft with `inputFahrenheit` set gets "°F", one without it gets "°C",
    // and every other type gets "%".
    val unit = when {
        temperature && draft.inputFahrenheit -> "°F"
        temperature -> "°C"
        else -> "%"
    }
    // The bounds depend on the unit, so the same alarm type can show different limits in
    // Fahrenheit and Celsius; only their first and last values are displayed.
    val bounds = alarmThresholdBounds(draft.type, draft.inputFahrenheit)
    // A draft counts as valid only if it passes `validAlarmDraft`, does not duplicate another
    // alarm (`collisionId` is null) and has no conflict.
    val valid = validAlarmDraft(draft) &&
        state.collisionId == null && !state.draftConflict
    // Both the Save button and the keyboard's Done action check this one flag, so they always
    // agree.
    val mutable = state.canMutate && valid
    // Keyed on id and type, so a different draft gets a new requester instead of reusing one tied
    // to the old field.
    val threshold = remember(draft.id, draft.type) { FocusRequester() }
    // Saved so the delete confirmation survives a configuration change, and reset when the draft's
    // id or type changes.
    var confirmDelete by rememberSaveable(
        draft.id, draft.type,
    ) { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val isComposing = applicationDialogsAllowed()
    // Runs again whenever the delete confirmation closes or dialogs become allowed again, so the
    // threshold field regains focus when the editor reappears.
    LaunchedEffect(draft.id, draft.type, confirmDelete, isComposing) {
        if (!confirmDelete && isComposing) threshold.requestFocus()
    }

    // The editor is shown only while no delete confirmation is pending; setting `confirmDelete`
    // removes it from composition.
    if (!confirmDelete && isComposing) {
        // Back presses and outside taps are ignored while an operation is busy, so the dialog
        // cannot close mid-save.
        Dialog(
            onDismissRequest = {
                if (!state.busy) onDismissed()
            },
            properties = DialogProperties(
                decorFitsSystemWindows = false,
            ),
        ) {
            // Because `decorFitsSystemWindows` is false, `imePadding` is what keeps the content
            // above the keyboard; the width is capped at 560dp.
            Surface(
                modifier = Modifier
                    .imePadding()
                    .widthIn(max = 560.dp)
                    .fillMaxWidth(),
                shape = MaterialTheme.shapes.extraLarge,
                tonalElevation = 6.dp,
            ) {
                // Scrolling keeps every control reachable when the keyboard leaves little height.
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        text = stringResource(alarmTypeLabel(draft.type)),
                        style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier.semantics { heading() },
                    )
                    // The field is flagged as an error only when the input is invalid and not
                    // empty, so a blank new draft is not shown in red. Done saves only when
                    // `mutable` is true.
                    OutlinedTextField(
                        value = draft.thresholdInput.orEmpty(),
                        onValueChange = onValueChanged,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(threshold),
                        enabled = state.canMutate && !state.draftConflict,
                        label = { Text(stringResource(R.string.alarms_threshold)) },
                        suffix = { Text(unit) },
                        isError = !valid &&
                            !draft.thresholdInput.isNullOrEmpty(),
                        supportingText = {
                            Text(if (state.collisionId != null) {
                                // A duplicate message takes priority over the range hint, which
                                // otherwise shows the first and last bound.
                                stringResource(R.string.alarms_duplicate)
                            } else stringResource(
                                if (temperature) R.string.alarms_temperature_range
                                else R.string.alarms_numeric_range,
                                bounds.first, bounds.last,
                            ))
                        },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = if (temperature) KeyboardType.Text
                            else KeyboardType.Number,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = {
                            if (mutable) onSave()
                        }),
                    )
                    // Offered only when the entered threshold matches an existing alarm, letting
                    // the user switch to editing that one instead.
                    state.collisionId?.let {
                        TextButton(
                            onClick = onEditCollision,
                            enabled = state.canMutate,
                        ) { Text(stringResource(R.string.alarms_edit_existing)) }
                    }
                    // Explains what happens to the enabled state: a new alarm starts enabled,
                    // while an edit keeps its current state.
                    Text(
                        stringResource(
                            if (draft.id == null) R.string.alarms_new_enabled
                            else R.string.alarms_edit_keeps_enabled,
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Below this, `readError` is shown in preference to `error` when both are set.
                    if (state.draftConflict) {
                        Text(
                            stringResource(R.string.alarms_conflict),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    (state.readError ?: state.error)
                        ?.let { message ->
                            Text(message, color = MaterialTheme.colorScheme.error)
                        }
                    // A read error or a conflict leaves the draft unusable, so a way back to the
                    // list is offered, disabled while busy.
                    if (state.readError != null || state.draftConflict) {
                        TextButton(
                            onClick = onReturnToList,
                            enabled = !state.busy,
                        ) { Text(stringResource(R.string.alarms_return_to_list)) }
                    }
                    // Deleting is only possible for a saved alarm, meaning one with a non-null id.
                    if (draft.id != null) {
                        // Focus is cleared and the keyboard hidden before the flag flips, so the
                        // IME does not stay open over the confirmation dialog.
                        val closeAndConfirmDelete: () -> Unit = remember(
                            focusManager, keyboard, draft.id, draft.type,
                        ) {
                            {
                                focusManager.clearFocus()
                                keyboard?.hide()
                                confirmDelete = true
                            }
                        }
                        TextButton(
                            onClick = closeAndConfirmDelete,
                            enabled = state.canMutate && !state.draftConflict,
                        ) {
                            Text(
                                stringResource(R.string.alarms_delete),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                    // `FlowRow` lets the buttons wrap onto another line when the dialog is too
                    // narrow for them side by side.
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        // Cancel calls `onFocusRelease` rather than `onDismissed`, and like
                        // dismissal it is blocked while busy.
                        TextButton(
                            onClick = onFocusRelease,
                            enabled = !state.busy,
                        ) { Text(stringResource(R.string.alarms_cancel)) }
                        // The label reads "add" for a new draft and "save" when editing.
                        TextButton(
                            onClick = onSave,
                            enabled = mutable,
                        ) {
                            Text(stringResource(
                                if (draft.id == null) R.string.alarms_add_threshold
                                else R.string.charging_diagnostics_save))
                        }
                    }
                }
            }
        }
    }
    // The confirmation message formats the threshold with `draft.inputLocale`; `checkNotNull`
    // throws if that locale is null. Confirming clears the flag before calling
    // `onDeleteConfirmed`.
    if (confirmDelete && isComposing) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            modifier = Modifier.imePadding(),
            properties = DialogProperties(
                decorFitsSystemWindows = false,
            ),
            title = { Text(stringResource(R.string.alarms_delete_threshold_title)) },
            text = {
                Text(stringResource(
                    R.string.alarms_delete_threshold_confirmation,
                    stringResource(alarmTypeLabel(draft.type)),
                    alarmThresholdInput(
                        draft.copy(threshold = draft.originalThreshold),
                        draft.inputFahrenheit,
                        Locale.forLanguageTag(checkNotNull(draft.inputLocale)),
                    ) + " $unit",
                ))
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete = false
                        onDeleteConfirmed()
                    },
                    enabled = state.canMutate && !state.draftConflict,
                ) {
                    Text(
                        stringResource(R.string.alarms_delete),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) {
                    // Cancelling only clears the flag, which brings back the editor, and the
                    // effect above then refocuses the field.
                    Text(stringResource(R.string.alarms_cancel))
                }
            },
        )
    }
}
