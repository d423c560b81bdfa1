/*
 * The diagnostics section: an overview tab (privileged access with its switch, the predictor card,
 * the monitor's state and the report export) and the battery, charging and raw tabs, whose groups
 * come from the projection cache. Tapping a row shows where and when its value was read. The
 * report is previewed first, optionally with the debug log, and then saved to a document the user
 * picks.
 */
package codes.swistak.batterymonitor.ui.diagnostics

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.settings.TemperatureUnit
import codes.swistak.batterymonitor.ui.components.SettingRow
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One row of an action list: a value row when checked is null, a switch row otherwise. */
data class MonitorAction(
    val title: Int,
    val summary: String,
    val checked: Boolean? = null,
    val isVisible: Boolean = true,
    val isEnabled: Boolean = true,
    val onClick: () -> Unit = {},
)

/**
 * A full-width card on the surfaceContainer colour that stacks its content in a column.
 */
@Composable
internal fun DiagnosticCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(content = content)
    }
}

/** A label over its value; clickable when [onClick] is given. */
@Composable
internal fun DiagnosticValue(
    label: String,
    value: String,
    onClick: (() -> Unit)?,
    monospace: Boolean,
    note: String? = null,
) {
    // The 56dp minimum height keeps label-only rows the same height as value rows. clickable comes
    // before padding, so the padded area also responds to taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Text(label, style = MaterialTheme.typography.bodyLarge)
        // An empty value draws only the label. The placeholder rows on the overview use this, as
        // do the export and additional-sources rows when there is no help text.
        if (value.isNotEmpty()) {
            Text(
                value,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontFamily = if (monospace) FontFamily.Monospace else null,
            )
        }
        // A note, used for failed or retained checks, is drawn under the value in the error
        // colour.
        note?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * The row is set before the flag, so that when the dialog condition in DiagnosticsScreen sees the
 * flag it also finds a non-null row.
 */
internal fun selectRow(selectedRow: MutableState<DiagnosticRow?>, dialog: MutableState<Boolean>, row: DiagnosticRow) {
    selectedRow.value = row
    dialog.value = true
}

/**
 * Reads the unit settings from the app's preferences file each time it is called. A missing or
 * non-numeric multiplier, such as "abc", falls back to 1, and the locale is the first one in the
 * current configuration.
 */
internal fun diagnosticsFormat(context: Context): DiagnosticsFormat {
    val preferences = context.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)
    return DiagnosticsFormat(
        multiplier = preferences.getString("battery_current_multiplier", "1")?.toIntOrNull() ?: 1,
        fahrenheit = TemperatureUnit.fromPreference(preferences.getString("temperature_unit", null)).convertToFahrenheit,
        locale = context.resources.configuration.locales[0],
    )
}

/**
 * Shows the four tabs: overview is tab 0, then battery at 1, charging at 2 and raw at 3. The tab
 * index, saved across recreation, selects both the content and the tab number handed to
 * diagnosticGroups.
 */
@Composable
internal fun DiagnosticsScreen(
    viewModel: DiagnosticsViewModel,
    predictor: PredictorDiagnosticsProjection?,
    overviewActions: Map<String, MonitorAction>,
    onOpenMonitor: () -> Unit,
    onExport: () -> Unit,
    onStatusChanged: () -> Unit,
    initialTab: Int = 0,
) {
    val context = LocalContext.current
    val state by viewModel.state.collectAsState()
    var tab by rememberSaveable { mutableStateOf(initialTab) }
    // The same preferences file that diagnosticsFormat reads, so a change there can invalidate the
    // cached format.
    val preferences = remember { context.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE) }
    // Incremented on any preference change; it is the remember key that makes the format
    // recompute.
    var formatRevision by remember { mutableStateOf(0) }
    // The listener is registered for as long as this effect lives, and the returned disposable is
    // given the preferences and the listener.
    DisposableEffect(preferences) {
        val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> formatRevision++ }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        PreferenceListenerDisposable(preferences, listener)
    }
    // The view model is marked active when the screen enters composition, and the returned
    // disposable is given the view model.
    DisposableEffect(viewModel) {
        viewModel.setActive(true)
        ActiveDisposable(viewModel)
    }
    // Recomputed only when formatRevision changes, not on every recomposition.
    val format = remember(formatRevision) { diagnosticsFormat(context) }
    // The selection and the dialog flag live outside the LazyColumn so the detail dialog survives
    // rows scrolling away.
    val selectedRow = remember { mutableStateOf<DiagnosticRow?>(null) }
    val rowDialog = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        PrimaryTabRow(selectedTabIndex = tab) {
            listOf(R.string.diag_overview, R.string.diag_battery, R.string.diag_section_charging, R.string.diag_raw)
                .forEachIndexed { index, title ->
                    Tab(selected = tab == index, onClick = { tab = index }, text = { Text(stringResource(title)) })
                }
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The overview tab is built from fixed items and does not use the projection groups.
            if (tab == 0) {
                item {
                    DiagnosticCard {
                        // Toggling flips the setting the view model reports and passes
                        // onStatusChanged along. The description shows the current access status
                        // string.
                        SettingRow(
                            title = stringResource(R.string.pref_use_privileged_access),
                            desc = stringResource(state.privilegedAccessStatus),
                            onClick = { viewModel.setPrivilegedEnabled(!viewModel.privilegedEnabledInSettings, onStatusChanged) },
                            checked = viewModel.privilegedEnabledInSettings,
                        )
                        // Refresh asks the view model to reload and then notifies the caller;
                        // while loading, the row shows the loading text as its value.
                        DiagnosticValue(
                            label = stringResource(R.string.diag_action_refresh),
                            value = if (state.loading) stringResource(R.string.diag_status_loading) else "",
                            onClick = {
                                viewModel.refresh()
                                onStatusChanged()
                            },
                            monospace = false,
                        )
                    }
                }
                item {
                    Text(stringResource(R.string.device_data_predictor), style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    DiagnosticCard {
                        val strings = PredictorCardStringLookup(context.resources)
                        val rows = predictor?.rows.orEmpty()
                        // Without predictor rows, a single not-available row keeps the card from
                        // being empty.
                        if (rows.isEmpty()) {
                            DiagnosticValue(strings(R.string.diag_value_not_available), "", null, false)
                        }
                        rows.forEach { (label, value) -> DiagnosticValue(label, value, null, false) }
                    }
                }
                item {
                    Text(stringResource(R.string.diag_monitor_operation), style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    // Monitor values come from overviewActions. A divider separates them from the
                    // row that opens the additional-sources screen through onOpenMonitor.
                    DiagnosticCard {
                        MonitorOperationValues(overviewActions)
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        DiagnosticValue(stringResource(R.string.diag_additional_sources), "", onOpenMonitor, false)
                    }
                }
                item {
                    // The export row only calls onExport; the preview dialog itself is
                    // ReportPreviewDialog.
                    DiagnosticCard {
                        DiagnosticValue(
                            stringResource(R.string.diagnostics_export),
                            stringResource(R.string.diag_export_report_help),
                            onExport,
                            false,
                        )
                    }
                }
            } else {
                // The raw tab passes the app's own raw snapshot ahead of the advanced one, while
                // the other tabs put advanced first. Where an earlier snapshot wins, as in the
                // projection functions, this order decides whose value is shown. Groups with no
                // rows are hidden.
                val groups = diagnosticGroups(
                    viewModel.projectionCache,
                    if (tab == 3) listOf(state.basic, state.appRaw, state.advanced) else listOf(state.basic, state.advanced, state.appRaw),
                    format,
                    tab,
                ).filter { it.rows.isNotEmpty() }
                // The stale notice sits above the groups and does not replace them.
                if (state.stale) item { Text(stringResource(R.string.diag_stale), style = MaterialTheme.typography.bodySmall) }
                // With no rows, the tab shows the loading text while either load is running, and
                // the no-values text otherwise.
                if (groups.isEmpty()) {
                    item {
                        Text(stringResource(if (state.loading || state.rawLoading) R.string.diag_status_loading else R.string.diag_no_values))
                    }
                }
                // The raw tab uses a different select handler from the battery and charging tabs;
                // both are given the same selection state and dialog flag.
                val select = if (tab == 3) OtherRowSelectHandler(selectedRow, rowDialog) else RowSelectHandler(selectedRow, rowDialog)
                groups.forEach { group ->
                    item(key = "${tab}:${group.title}") {
                        Text(stringResource(group.title), style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(8.dp))
                        DiagnosticCard {
                            val strings = DiagnosticsStringLookup(context.resources)
                            group.rows.forEachIndexed { index, row ->
                                DiagnosticValue(
                                    label = diagnosticLabelText(row, strings),
                                    value = diagnosticValueText(row, strings) + "  ·  " + row.source,
                                    onClick = { select(row) },
                                    monospace = tab == 3,
                                    note = when {
                                        // A failed check takes precedence over a retained value,
                                        // so only one note is shown.
                                        row.checkFailed -> strings(R.string.diag_check_failed)
                                        row.retained -> strings(R.string.diag_retained)
                                        else -> null
                                    },
                                )
                                // Dividers go only between rows, never after the last one.
                                if (index < group.rows.lastIndex) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                            }
                        }
                    }
                }
            }
        }
    }

    // Dismissing only clears the flag. The last selected row stays until another row is picked.
    val row = selectedRow.value
    if (rowDialog.value && row != null) {
        RowDetailDialog(row) { rowDialog.value = false }
    }
}

/**
 * Lists everything known about one row: the shown value, the raw value ("-" when null), the
 * source, the access method, the read and checked times, and the check notes.
 */
@Composable
private fun RowDetailDialog(row: DiagnosticRow, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val strings = DiagnosticsStringLookup(context.resources)
    // Times here use the default locale's short date and medium time format.
    val time = remember { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_close)) } },
        title = { Text(diagnosticLabelText(row, strings)) },
        text = {
            SelectionContainer {
                // Inside a SelectionContainer, so the values can be selected and copied.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(diagnosticValueText(row, strings), style = MaterialTheme.typography.titleMedium)
                    Text("${strings(R.string.diag_raw_value)}: ${row.rawValue ?: "-"}", fontFamily = FontFamily.Monospace)
                    Text("${strings(R.string.diag_source)}: ${row.source}")
                    Text("${strings(R.string.diag_access_method)}: ${row.accessMethod}")
                    Text("${strings(R.string.diag_read_at)}: ${time.format(Date(row.observedAtMillis))}")
                    Text("${strings(R.string.diag_checked_at)}: ${time.format(Date(row.checkedAtMillis))}")
                    if (row.checkFailed) Text(strings(R.string.diag_check_failed), color = MaterialTheme.colorScheme.error)
                    if (row.retained) Text(strings(R.string.diag_retained))
                }
            }
        },
    )
}

/**
 * Builds the report preview for the current include-logs choice and, once it is ready, lets the
 * user save it to a picked document through the export step.
 */
@Composable
internal fun ReportPreviewDialog(createReport: (Boolean) -> String, pendingFile: File, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The include choice is saveable, but the preview is not, so the preview is rebuilt after
    // recreation.
    val includeState = rememberSaveable { mutableStateOf(false) }
    val previewState = remember { mutableStateOf<String?>(null) }
    // Tracks the latest preview value, so a coroutine started earlier can compare its own preview
    // with the one now shown.
    val currentPreviewState = rememberUpdatedState(previewState.value)
    // The effect below reads createReport through this, so it always uses the newest lambda
    // without restarting.
    val currentCreate = rememberUpdatedState(createReport)
    // A null uri means the user cancelled the picker, and nothing is saved. Otherwise saveReport
    // runs with the picked uri and pendingFile.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri: Uri? ->
        if (uri != null) scope.launch { saveReport(context, uri, pendingFile) }
    }
    val include = includeState.value
    // The effect restarts, cancelling any build in progress, whenever the include choice changes.
    LaunchedEffect(include) {
        // The preview is cleared first, so the loading text shows and Save stays disabled while
        // the new report is built.
        previewState.value = null
        // The report is built on the IO dispatcher. A failed result shows its exception text as
        // the preview instead of a report.
        previewState.value = withContext(Dispatchers.IO) { readReportText(include, currentCreate) }
            .getOrElse { it.toString() }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.diagnostics_export)) },
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Changing the checkbox changes include, which restarts the preview effect
                    // above.
                    Checkbox(checked = include, onCheckedChange = { includeState.value = it })
                    Text(stringResource(R.string.diag_report_include_logs))
                }
                // The preview area is limited to 360dp in height and scrolls within it.
                Text(
                    previewState.value ?: stringResource(R.string.diag_status_loading),
                    modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = previewState.value != null,
                onClick = {
                    val preview = previewState.value ?: return@TextButton
                    scope.launch {
                        // Both the preview taken at tap time and the live include and preview
                        // states are passed on, so the export step can see whether either has
                        // changed by the time it runs.
                        exportReport(pendingFile, save, context, preview, include, previewState, includeState, currentPreviewState)
                    }
                },
            ) { Text(stringResource(R.string.charging_diagnostics_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_close)) } },
    )
}
