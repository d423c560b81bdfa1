/*
 * Shows the selected history time range as a tappable card and runs a chain of dialogs for
 * choosing a new range. Tapping the card fills saveable draft fields (pending choice, start and
 * end ISO dates, month and year text) from the current range, then opens the chooser. A single
 * `dialog` string moves between "choose", "custom", "month", "year", "startDate" and "endDate".
 * Presets are reported at once through onRangeChange with their label, while calendar modes go
 * through historyDraftRange, which checks the text fields and builds a HistoryRangeState or null.
 * Each dialog keeps a remembered closed flag, so a second click or dismiss during one showing is
 * ignored.
 */
package codes.swistak.batterymonitor.ui.history

import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.logs.HistoryRangeState
import codes.swistak.batterymonitor.ui.components.applicationDialogsAllowed
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.time.format.FormatStyle
import java.util.Locale

// The date picker works with UTC midnight millis, independent of the display zone.
internal fun historyDatePickerMillis(date: LocalDate): Long =
    date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

/**
 * Turns a picker selection back into a calendar day by reading the millis as a UTC instant, so the
 * picked day does not shift with zoneId. For example, 86_400_000 maps to the day after the epoch
 * date and historyDatePickerMillis maps that day back to 86_400_000.
 */
internal fun historyDatePickerDate(millis: Long): LocalDate =
    Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()

/**
 * Draws the range card and its dialogs. A new range reaches the caller only through onRangeChange,
 * as the range plus a mode label such as "7d", "month" or "custom". zoneId decides which calendar
 * day each millisecond belongs to.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HistoryRangeControl(
    state: HistoryUiState,
    onRangeChange: (HistoryRangeState, String) -> Unit,
    zoneId: ZoneId,
    compact: Boolean = false,
) {
    // The first configured locale drives every label, date format and digit style below.
    val locale = LocalConfiguration.current.locales[0]
    // Read here, before any dialog opens, so the date picker can start in text input mode when the
    // window is shorter than 480dp.
    val windowHeight = LocalWindowInfo.current.containerDpSize.height
    // When this is false, `dialog` still changes but the chooser and calendar dialogs are not
    // drawn.
    val canShowDialogs = applicationDialogsAllowed()
    // The zone is attached so Instants from the range can be formatted directly. Without a zone,
    // formatting an Instant with a date-time pattern fails.
    val formatter = remember(locale, zoneId) {
        DateTimeFormatter
            .ofLocalizedDateTime(FormatStyle.SHORT)
            .withLocale(locale)
            .withZone(zoneId)
    }
    // Has no zone because it only formats LocalDate values parsed from startDate and endDate.
    val dateFormatter = remember(locale) {
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
    }
    // Holds the radio choice in the chooser separately from state.rangeLabel, so moving between
    // options changes nothing until Confirm is pressed.
    var pending by rememberSaveable { mutableStateOf(state.rangeLabel) }
    // null means no dialog is open. Otherwise the value names the dialog to draw and doubles as
    // the key the guards compare against.
    var dialog by rememberSaveable { mutableStateOf<String?>(null) }
    // Dates are kept as ISO strings from LocalDate.toString so rememberSaveable can store them.
    // They are parsed back with LocalDate.parse wherever they are used.
    var startDate by rememberSaveable {
        mutableStateOf(
            Instant.ofEpochMilli(state.range.start).atZone(zoneId).toLocalDate().toString(),
        )
    }
    // end - 1 treats range.end as exclusive. A range that ends exactly at local midnight yields
    // the previous day as its last included date.
    var endDate by rememberSaveable {
        mutableStateOf(
            Instant.ofEpochMilli(state.range.end - 1).atZone(zoneId).toLocalDate().toString(),
        )
    }
    // Month and year start at today in zoneId. The card click overwrites them with the month and
    // year of the current range start.
    var monthNumber by rememberSaveable { mutableStateOf(LocalDate.now(zoneId).monthValue.toString()) }
    var yearNumber by rememberSaveable { mutableStateOf(LocalDate.now(zoneId).year.toString()) }
    // Fixed presets use string resources. "month" and "year" build a localized title from the
    // range start, remembered until the range, mode, locale or zone changes. Unknown labels fall
    // back to the generic range title.
    val label = when (state.rangeLabel) {
        "1h" -> stringResource(R.string.history_chart_1h)
        "6h" -> stringResource(R.string.history_chart_6h)
        "24h" -> stringResource(R.string.history_last_24h)
        "72h" -> stringResource(R.string.history_last_3d)
        "7d" -> stringResource(R.string.history_last_7d)
        "year", "month" -> remember(state.range, state.rangeLabel, locale, zoneId) {
            historyCalendarRangeTitle(state.range, state.rangeLabel, locale, zoneId)
        }
        "custom" -> stringResource(R.string.history_custom_range)
        "all" -> stringResource(R.string.history_all_history)
        else -> stringResource(R.string.history_range)
    }
    // The relative presets 24h, 72h and 7d show no second line. Every other mode shows start to
    // end - 1 in short date-time form, so the last shown moment lies inside the range.
    val detail = when (state.rangeLabel) {
        "24h", "72h", "7d" -> null
        else ->
            "${formatter.format(Instant.ofEpochMilli(state.range.start))} \u2013 " +
                formatter.format(Instant.ofEpochMilli(state.range.end - 1))
    }.takeUnless { state.rangeLabel == "all" && state.records.isEmpty() } // an empty log has no dates
    // Each tap refills the drafts from the current range. Edits from an earlier cancelled dialog
    // therefore never carry over, and the month and year fields open on the month of the range
    // start.
    Surface(
        onClick = {
            pending = state.rangeLabel
            state.range.start
                .let(Instant::ofEpochMilli)
                .atZone(zoneId)
                .toLocalDate()
                .also {
                    startDate = it.toString()
                    monthNumber = it.monthValue.toString()
                    yearNumber = it.year.toString()
                }
            endDate = Instant.ofEpochMilli(state.range.end - 1)
                .atZone(zoneId)
                .toLocalDate()
                .toString()
            dialog = "choose"
        },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .padding(
                    horizontal = if (compact) 8.dp else 15.dp,
                    vertical = if (compact) 4.dp else 12.dp,
                ),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(painterResource(R.drawable.ui_calendar), null, Modifier.size(20.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    label,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = if (!compact) {
                        Int.MAX_VALUE
                    } else if (state.rangeLabel == "custom") {
                        2
                    } else {
                        1
                    },
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyLarge,
                )
                if (!compact && detail != null) {
                    Text(
                        detail,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The change hint appears only in the full card. Compact mode relies on the chevron
            // alone.
            if (!compact) Text(
                stringResource(R.string.history_change_range),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Icon(painterResource(R.drawable.ui_chev), null, Modifier.size(20.dp))
        }
    }
    // The chooser step. Confirm either reports a preset or hands over to a calendar dialog by
    // setting `dialog` to the pending mode.
    if (dialog == "choose" && canShowDialogs) {
        // Has no key, so it resets only when this block leaves composition, that is, when `dialog`
        // stops being "choose". After the first close, any further button or dismiss events in the
        // same showing are ignored.
        val choiceDialogClosed = remember { mutableStateOf(false) }
        val dismissChoiceDialog = remember(dialog) {
            {
                if (!choiceDialogClosed.value && dialog == "choose") {
                    choiceDialogClosed.value = true
                    dialog = null
                }
            }
        }
        AlertDialog(
            onDismissRequest = dismissChoiceDialog,
            confirmButton = {
                TextButton(onClick = {
                    if (!choiceDialogClosed.value && dialog == "choose") {
                        choiceDialogClosed.value = true
                        // Calendar modes need more input, so the chooser is replaced by their
                        // dialog instead of reporting anything yet.
                        if (pending == "custom" || pending == "month" || pending == "year") {
                            dialog = pending
                        } else {
                            // Presets become ranges that end now via HistoryRangeState.lastHours,
                            // for example "7d" becomes 7 * 24 = 168 hours. "all" falls to the else
                            // branch and passes the current range unchanged, so the label alone
                            // carries that choice.
                            val nextRange = when (pending) {
                                "1h" -> HistoryRangeState.lastHours(1)
                                "6h" -> HistoryRangeState.lastHours(6)
                                "24h" -> HistoryRangeState.lastHours(24)
                                "7d" -> HistoryRangeState.lastHours(7 * 24)
                                else -> state.range
                            }
                            // The dialog is closed before the callback, so the caller sees no open
                            // dialog when it reacts.
                            dialog = null
                            onRangeChange(nextRange, pending)
                        }
                    }
                }) { Text(stringResource(R.string.history_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    if (!choiceDialogClosed.value && dialog == "choose") {
                        choiceDialogClosed.value = true
                        dialog = null
                    }
                }) { Text(stringResource(R.string.history_cancel)) }
            },
            title = { Text(stringResource(R.string.history_range)) },
            text = {
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .selectableGroup(),
                ) {
                    // 1h and 6h are offered only in compact mode. The remaining options follow in
                    // the same order in both modes.
                    buildList {
                        if (compact) {
                            add("1h" to R.string.history_chart_1h)
                            add("6h" to R.string.history_chart_6h)
                        }
                        add("24h" to R.string.history_last_24h)
                        add("7d" to R.string.history_last_7d)
                        add("month" to R.string.history_month)
                        add("year" to R.string.history_year)
                        add("all" to R.string.history_all_history)
                        add("custom" to R.string.history_custom_range)
                    }.forEach { (target, textId) ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .selectable(
                                    selected = pending == target,
                                    role = Role.RadioButton,
                                    onClick = { pending = target },
                                )
                                .padding(horizontal = 8.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null so that only the row's selectable handles taps,
                            // which makes the whole row one radio target for clicks and
                            // accessibility.
                            RadioButton(selected = pending == target, onClick = null)
                            Text(stringResource(textId), Modifier.weight(1f))
                        }
                    }
                }
            },
        )
    }
    // Opened only from the custom dialog's From and Through buttons. Confirm and Cancel both
    // return to "custom" instead of closing the flow.
    if (dialog == "startDate" || dialog == "endDate") {
        val pickerKey = dialog
        // Keyed on pickerKey, so switching between the start and end pickers gets a fresh
        // dismissed flag.
        val pickerDateDismissed = remember(pickerKey) { mutableStateOf(false) }
        val currentDate = LocalDate.parse(if (pickerKey == "startDate") startDate else endDate)
        // Keeps the initial selection inside the picker's yearRange of 1900..9999. The cast is
        // needed because LocalDate is Comparable<ChronoLocalDate>, so coerceIn returns
        // ChronoLocalDate.
        val initialDate = currentDate.coerceIn(
            minimumValue = LocalDate.of(1900, 1, 1),
            maximumValue = LocalDate.of(9999, 12, 31),
        ) as LocalDate
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = historyDatePickerMillis(initialDate),
            yearRange = 1900..9999,
            initialDisplayMode = if (windowHeight < 480.dp) {
                DisplayMode.Input
            } else {
                DisplayMode.Picker
            },
        )
        if (canShowDialogs) {
            // Dismissing goes back to "custom" instead of null, so the custom range being edited
            // stays open with its other date unchanged.
            val dismissDatePicker = remember(pickerKey, pickerDateDismissed) {
                {
                    if (!pickerDateDismissed.value && dialog == pickerKey) {
                        pickerDateDismissed.value = true
                        dialog = "custom"
                    }
                }
            }
            // Confirm stores the picked day as an ISO string and returns to "custom". It does
            // nothing when no day is selected, which also keeps the button disabled.
            DatePickerDialog(
                onDismissRequest = dismissDatePicker,
                confirmButton = {
                    TextButton(
                        onClick = {
                            if (pickerDateDismissed.value || dialog != pickerKey) return@TextButton
                            val selected = datePickerState.selectedDateMillis ?: return@TextButton
                            pickerDateDismissed.value = true
                            val selectedDate = historyDatePickerDate(selected).toString()
                            if (pickerKey == "startDate") startDate = selectedDate else endDate = selectedDate
                            dialog = "custom"
                        },
                        enabled = datePickerState.selectedDateMillis != null,
                    ) { Text(stringResource(R.string.history_confirm)) }
                },
                dismissButton = {
                    TextButton(onClick = {
                        if (!pickerDateDismissed.value && dialog == pickerKey) {
                            pickerDateDismissed.value = true
                            dialog = "custom"
                        }
                    }) { Text(stringResource(R.string.history_cancel)) }
                },
                modifier = Modifier.imePadding(),
            ) {
                // Scrolls so the picker can still be used on short windows.
                DatePicker(
                    state = datePickerState,
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                )
            }
        }
    }
    // One dialog serves three modes: "custom" shows date buttons, while "month" and "year" show
    // number fields.
    if (dialog == "custom" || dialog == "month" || dialog == "year") {
        // The !! cannot fail because the condition above has just checked `dialog`.
        val calendarDialogKey = dialog!!
        val calendarDialogDismissed = remember(calendarDialogKey) { mutableStateOf(false) }
        // Recomputed on every recomposition from the current text, so the Confirm button's enabled
        // state and the field errors follow each keystroke.
        val draft = historyDraftRange(
            dialog!!,
            startDate,
            endDate,
            monthNumber,
            yearNumber,
            zoneId,
        )
        val draftRange = draft.range
        // Keyed on every draft input, so the lambda always sees the latest text. It rebuilds the
        // range at confirm time because the keyboard Done action can call it even while the
        // Confirm button is disabled.
        val confirmCalendarDraft = remember(
            calendarDialogKey,
            zoneId,
            calendarDialogDismissed,
            startDate,
            endDate,
            monthNumber,
            yearNumber,
            onRangeChange,
        ) {
            {
                if (!calendarDialogDismissed.value && dialog == calendarDialogKey) {
                    val confirmedRange = historyDraftRange(
                        calendarDialogKey,
                        startDate,
                        endDate,
                        monthNumber,
                        yearNumber,
                        zoneId,
                    ).range
                    // When the range is null, nothing happens and the dialog stays open for
                    // correction.
                    if (confirmedRange != null) {
                        calendarDialogDismissed.value = true
                        dialog = null
                        onRangeChange(confirmedRange, calendarDialogKey)
                    }
                }
            }
        }
        if (canShowDialogs) {
            // Unlike the picker's dismiss, this closes the whole flow without reporting anything.
            val dismissCalendarDraft = remember(calendarDialogKey, calendarDialogDismissed) {
                {
                    if (!calendarDialogDismissed.value && dialog == calendarDialogKey) {
                        calendarDialogDismissed.value = true
                        dialog = null
                    }
                }
            }
            AlertDialog(
                onDismissRequest = dismissCalendarDraft,
                confirmButton = {
                    TextButton(
                        onClick = confirmCalendarDraft,
                        enabled = draftRange != null,
                    ) { Text(stringResource(R.string.history_confirm)) }
                },
                dismissButton = {
                    TextButton(onClick = dismissCalendarDraft) {
                        Text(stringResource(R.string.history_cancel))
                    }
                },
                modifier = Modifier.imePadding(),
                title = { Text(stringResource(R.string.history_range)) },
                text = {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                    ) {
                        // Each date button marks this dialog as closed before switching to a
                        // picker. When the picker returns, this block comes back with a fresh
                        // flag.
                        if (calendarDialogKey == "custom") {
                            OutlinedButton(onClick = {
                                if (!calendarDialogDismissed.value && dialog == calendarDialogKey) {
                                    calendarDialogDismissed.value = true
                                    dialog = "startDate"
                                }
                            }) {
                                Text(
                                    stringResource(
                                        R.string.history_from,
                                        dateFormatter.format(LocalDate.parse(startDate)),
                                    ),
                                )
                            }
                            OutlinedButton(onClick = {
                                if (!calendarDialogDismissed.value && dialog == calendarDialogKey) {
                                    calendarDialogDismissed.value = true
                                    dialog = "endDate"
                                }
                            }) {
                                Text(
                                    stringResource(
                                        R.string.history_through,
                                        dateFormatter.format(LocalDate.parse(endDate)),
                                    ),
                                )
                            }
                            Text(
                                stringResource(R.string.history_calendar_days),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // Shown when HistoryRangeState.days throws for the chosen start and
                            // end dates.
                            if (draftRange == null) {
                                Text(
                                    stringResource(R.string.history_invalid_range),
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                        } else {
                            // In month mode the year field's IME action is Next, so Done only
                            // applies on the month field. In year mode Done on this field confirms
                            // directly.
                            CalendarNumberField(
                                value = yearNumber,
                                onValueChange = { yearNumber = it },
                                label = stringResource(R.string.history_year),
                                errorMessage = if (draft.invalidYear) {
                                    stringResource(R.string.history_invalid_year)
                                } else {
                                    null
                                },
                                imeAction = if (calendarDialogKey == "month") {
                                    ImeAction.Next
                                } else {
                                    ImeAction.Done
                                },
                                onDone = confirmCalendarDraft,
                            )
                            if (calendarDialogKey == "month") {
                                CalendarNumberField(
                                    value = monthNumber,
                                    onValueChange = { monthNumber = it },
                                    label = stringResource(R.string.history_month),
                                    errorMessage = if (draft.invalidMonth) {
                                        stringResource(R.string.history_invalid_month)
                                    } else {
                                        null
                                    },
                                    imeAction = ImeAction.Done,
                                    onDone = confirmCalendarDraft,
                                )
                            }
                            // Both numbers passed their checks, yet no range could be built,
                            // because HistoryRangeState.days threw.
                            if (draftRange == null && !draft.invalidYear && !draft.invalidMonth) {
                                Text(
                                    stringResource(R.string.history_calendar_period_unavailable),
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                        }
                    }
                },
            )
        }
    }
}

/**
 * A single-line number field. The keyboard is numeric but the input is not filtered: all checks
 * happen in historyDraftRange. An error message turns on the error styling and supporting text,
 * and sets the accessibility error semantics.
 */
@Composable
private fun CalendarNumberField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    errorMessage: String?,
    imeAction: ImeAction,
    onDone: () -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = if (errorMessage == null) {
            Modifier
        } else {
            Modifier.semantics { error(errorMessage) }
        },
        label = { Text(label) },
        supportingText = errorMessage?.let { message -> { Text(message) } },
        isError = errorMessage != null,
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = imeAction,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
    )
}

/**
 * Result of checking the calendar inputs. A null range with both flags false means the inputs
 * parsed but building the range failed. In custom mode that is the only kind of failure.
 */
private data class HistoryRangeDraft(
    val range: HistoryRangeState?,
    val invalidMonth: Boolean,
    val invalidYear: Boolean,
)

/**
 * Builds a range for the given mode from the saved text fields and records which fields are
 * invalid. Any exception from parsing or from HistoryRangeState.days becomes a null range.
 */
private fun historyDraftRange(
    mode: String,
    startDate: String,
    endDate: String,
    monthNumber: String,
    yearNumber: String,
    zoneId: ZoneId,
): HistoryRangeDraft = when (mode) {
    "month", "year" -> {
        // Year mode fixes the month to 1, so only the year is checked and invalidMonth is never
        // set there.
        val month = if (mode == "month") {
            monthNumber.toIntOrNull()?.takeIf { it in 1..12 }
        } else {
            1
        }
        // The year must parse and lie in 1970..9999. For example "1969" or "abc" sets invalidYear.
        val year = yearNumber.toIntOrNull()?.takeIf { it in 1970..9999 }
        if (month == null || year == null) {
            HistoryRangeDraft(
                range = null,
                invalidMonth = month == null,
                invalidYear = year == null,
            )
        } else {
            // Month mode covers day 1 through atEndOfMonth of that month, for example February of
            // a leap year ends on day 29. Year mode covers January 1 through December 31.
            HistoryRangeDraft(
                range = runCatching {
                    val startMonth = YearMonth.of(year, month)
                    val endMonth = if (mode == "month") {
                        startMonth
                    } else {
                        YearMonth.of(year, 12)
                    }
                    HistoryRangeState.days(
                        startMonth.atDay(1),
                        endMonth.atEndOfMonth(),
                        zoneId,
                    )
                }.getOrNull(),
                invalidMonth = false,
                invalidYear = false,
            )
        }
    }
    else -> HistoryRangeDraft(
        range = runCatching {
            // Custom mode parses both stored ISO dates and passes them to HistoryRangeState.days
            // in zoneId.
            HistoryRangeState.days(
                LocalDate.parse(startDate),
                LocalDate.parse(endDate),
                zoneId,
            )
        }.getOrNull(),
        invalidMonth = false,
        invalidYear = false,
    )
}

/**
 * Formats the card title for month and year modes from the range start alone.
 */
private fun historyCalendarRangeTitle(
    range: HistoryRangeState,
    mode: String,
    locale: Locale,
    zoneId: ZoneId,
): String {
    val pattern = if (mode == "month") {
        // Uses the platform's best pattern for a month-and-year skeleton, so field order and
        // separators follow the locale. Year mode uses a plain "uuuu".
        DateFormat.getBestDateTimePattern(locale, "MMy")
    } else {
        "uuuu"
    }
    // The start day is taken in zoneId, matching how the range was built.
    val startDate = Instant.ofEpochMilli(range.start).atZone(zoneId).toLocalDate()
    // The decimal style makes digits follow the locale, so the year uses that locale's own digit
    // shapes.
    return DateTimeFormatter.ofPattern(pattern, locale)
        .withDecimalStyle(DecimalStyle.of(locale))
        .format(startDate)
}
