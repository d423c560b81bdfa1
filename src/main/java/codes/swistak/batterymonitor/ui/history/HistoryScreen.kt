/*
 * The history section: the range card, the chart of one metric over the range (a tap selects the
 * nearest record, the open button shows the metric full screen), and the logged records of the
 * range, newest first, as HistoryItemsIndexedContent rows. Where the section is wide the details of
 * the selected record stand beside the list and a record picked on the chart is scrolled into
 * view; otherwise a tapped row's details open in a dialog. The actions dialog exports the range as
 * CSV or JSON, imports a device-data backup or a CSV log, and deletes the range's records. A deep
 * link with hours (and a metric) opens the section on the last hours and the chart on that metric.
 */
package codes.swistak.batterymonitor.ui.history

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.common.DurationFormatter
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryRecord
import codes.swistak.batterymonitor.settings.LongDurationFormat
import codes.swistak.batterymonitor.settings.temperatureUnit
import codes.swistak.batterymonitor.ui.components.MeasurementChart
import codes.swistak.batterymonitor.ui.components.applicationDialogsAllowed
import codes.swistak.batterymonitor.ui.components.historyValue
import codes.swistak.batterymonitor.ui.theme.BatterySpacing
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** List items before the first record: the range card and the chart. */
private const val HeaderItems = 2

/**
 * Opens the deep link if one was passed, then lays out the list, the optional details pane and the
 * dialogs, all from one HistoryUiState.
 */
@Composable
fun HistoryScreen(
    modifier: Modifier = Modifier,
    historyHours: Int? = null,
    historyMetric: String? = null,
) {
    val viewModel: HistoryViewModel = viewModel()
    // The State object itself is kept alongside its value. The effects and rows it is passed to
    // can then read the latest state, not the value captured at this composition.
    val stateDelegate = viewModel.state.collectAsStateWithLifecycle()
    val state = stateDelegate.value
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    val zoneId = rememberHistoryTimeZone()
    val preferences = remember(context) {
        context.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)
    }
    // This counter goes up on every preference change. It is used as the remember key below, so
    // the temperature unit and current multiplier are read again after any setting changes.
    var preferenceChanges by remember { mutableIntStateOf(0) }
    DisposableEffect(preferences) {
        val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> preferenceChanges++ }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // The returned disposable runs when the effect leaves composition or when the preferences
        // object changes.
        SettingsListenerDisposable(preferences, listener)
    }
    val fallbackTemperatureUnit = stringResource(R.string.default_temperature_unit)
    val fahrenheit = remember(preferenceChanges, fallbackTemperatureUnit) {
        preferences.temperatureUnit(fallbackTemperatureUnit).convertToFahrenheit
    }
    val currentMultiplier = remember(preferenceChanges) {
        // A missing, non-numeric or zero value falls back to 1. For example, "-1000" gives -1000,
        // while "0" and "abc" both give 1.
        preferences.getString("battery_current_multiplier", "1")?.toIntOrNull()?.takeIf { it != 0 } ?: 1
    }
    // The same view model call handles both a HISTORY_CHANGED broadcast and each lifecycle start.
    HistoryChangeEffect(viewModel::historyChanged, viewModel::historyChanged)

    // A deep link is taken once; the saved key keeps it from repeating after recreation.
    var consumedLink by rememberSaveable { mutableStateOf<String?>(null) }
    LaunchedEffect(historyHours, historyMetric) {
        // The key joins hours and metric name. For example, hours 24 with no metric gives
        // "24/null", so the same hours with a different metric counts as a new link.
        val link = "$historyHours/$historyMetric"
        // Hours that are null, zero or negative are ignored.
        if (historyHours != null && historyHours > 0 && consumedLink != link) {
            consumedLink = link
            // The metric must match an enum name exactly. An unknown name opens only the range,
            // with no fullscreen chart.
            val metric = HistoryMetric.entries.firstOrNull { it.name == historyMetric }
            viewModel.open(historyHours, metric)
            if (metric != null) {
                // Reads the view model's current state, not `state`. `state` was captured at
                // composition, before open was called.
                val current = viewModel.state.value
                context.startActivity(FullscreenChartActivity.intent(context, metric, current.range, current.rangeLabel))
            }
        }
    }

    // A null uri means the picker was cancelled. pending(null) then drops the operation that was
    // remembered for it. The same holds for the two launchers below.
    val exportCsv = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) viewModel.export(uri) else viewModel.pending(null)
    }
    val exportJson = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) viewModel.export(uri) else viewModel.pending(null)
    }
    val openDocument = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) viewModel.import(uri) else viewModel.pending(null)
    }
    // export and import receive only the uri. The chosen operation is therefore handed to the view
    // model through pending before the picker opens.
    fun start(operation: HistoryOperation) {
        viewModel.pending(operation)
        // The two exports suggest their file names. Both imports open the document picker with the
        // operation's MIME type plus application/octet-stream, so files that a provider labels
        // only generically can still be picked.
        when (operation) {
            HistoryOperation.EXPORT_CSV -> exportCsv.launch(operation.fileName)
            HistoryOperation.EXPORT_JSON -> exportJson.launch(operation.fileName)
            else -> openDocument.launch(arrayOf(operation.mimeType, "application/octet-stream"))
        }
    }

    // The tapped record id and the tap time. They are not saved, so they are lost when the
    // activity is recreated.
    val detailsId = remember { mutableStateOf<Long?>(null) }
    val detailsTime = remember { mutableStateOf<Long?>(null) }
    // Keying on the time as well means a second tap on the same record still runs select again. A
    // null id selects nothing.
    LaunchedEffect(detailsId.value, detailsTime.value) { detailsId.value?.let { viewModel.select(it) } }
    // Both dialog flags survive recreation, unlike the details state above.
    var actionsOpen by rememberSaveable { mutableStateOf(false) }
    var confirmDelete by rememberSaveable { mutableStateOf(false) }

    val plugged = stringArrayResource(R.array.pluggeds)
    val statuses = stringArrayResource(R.array.history_statuses)
    val oldStatuses = stringArrayResource(R.array.history_statuses_old)
    val boot = stringResource(R.string.history_boot)
    val measurement = stringResource(R.string.history_measurement)
    val unknown = stringResource(R.string.status_unknown)

    BoxWithConstraints(modifier.fillMaxSize()) {
        // Widths of 720 dp and more show the list and the details side by side.
        val twoPane = maxWidth >= 720.dp
        // Runs again whenever the pane layout switches.
        LaunchedEffect(twoPane, block = TwoPaneUpdate(viewModel, twoPane))
        // The list starts at the scroll position held by the view model. After the first
        // composition these arguments no longer move the list.
        val listState = rememberLazyListState(state.scrollIndex, state.scrollOffset)
        // Every change in first visible item or offset is sent to the view model, which is how the
        // position survives.
        LaunchedEffect(listState) {
            snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
                .collect(ScrollCollector(viewModel))
        }
        // scrollCommand works as a counter: 0 means no command has been given. Each new value
        // scrolls once to the stored index and offset.
        LaunchedEffect(state.scrollCommand) {
            if (state.scrollCommand > 0) listState.scrollToItem(state.scrollIndex, state.scrollOffset)
        }
        // Maps each record id to its LazyColumn item index. For example, the record at list index
        // 2 is item 4, because items 0 and 1 are the range card and the chart.
        val eventIndices = remember(state.records) {
            state.records.withIndex().associate { (index, record) -> record.id to index + HeaderItems }
        }
        // Runs again when the event to reveal, the loading flag or the pane layout changes. It
        // reads the newest state through stateDelegate.
        LaunchedEffect(state.eventToReveal, state.loading, twoPane, block = RevealEventEffect(eventIndices, twoPane, listState, viewModel, stateDelegate))
        val entries = remember(state.records) { state.records.map { it.record } }
        // Row content is built once per composition and then drawn per index in the items block
        // below.
        val rows = HistoryItemsIndexedContent(
            state.records, twoPane, entries, stateDelegate, plugged, detailsId, detailsTime, boot, measurement,
            oldStatuses, statuses, unknown, fahrenheit, locale, currentMultiplier, context, false, zoneId,
        )
        Row(Modifier.fillMaxSize()) {
            LazyColumn(
                Modifier.weight(1f).fillMaxSize(),
                state = listState,
                verticalArrangement = Arrangement.Top,
            ) {
                // Item 0 holds the range control, the actions button and the progress bar.
                item {
                    Column(Modifier.padding(horizontal = BatterySpacing.normal, vertical = BatterySpacing.sm)) {
                        HistoryRangeControl(state, RangeChangeHandler(viewModel), zoneId)
                        Row(horizontalArrangement = Arrangement.spacedBy(BatterySpacing.sm)) {
                            // The actions dialog cannot be opened while an export, import or
                            // delete is running.
                            TextButton(onClick = { actionsOpen = true }, enabled = !state.isBatchOperationRunning) {
                                Text(stringResource(R.string.history_manage))
                            }
                        }
                        if (state.isBatchOperationRunning || state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                }
                // Item 1 is the chart card. HeaderItems counts these two items, so they must stay
                // first.
                item { HistoryChartCard(state, viewModel, fahrenheit, currentMultiplier) }
                // Rows are keyed by record id, so a row keeps its own state when records are added
                // or removed above it.
                items(
                    state.records.size,
                    key = IndexedItemKey({ _, record -> record.id }, state.records),
                    contentType = IndexedItemContentType(state.records),
                ) { index ->
                    Box(Modifier.padding(horizontal = BatterySpacing.normal)) { rows.Content(index) }
                }
                item {
                    Column(Modifier.fillMaxWidth().padding(BatterySpacing.normal)) {
                        // Only one footer message is shown: an error wins over "empty". "Empty"
                        // appears only once loading has finished, and "load more" only when more
                        // records exist. A load still in progress with no records shows nothing
                        // here.
                        if (state.error) {
                            Text(stringResource(R.string.history_load_failed), color = MaterialTheme.colorScheme.error)
                            TextButton(onClick = { viewModel.refresh() }) { Text(stringResource(R.string.history_retry)) }
                        } else if (!state.loading && state.records.isEmpty()) {
                            Text(stringResource(R.string.logs_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        } else if (state.hasMore) {
                            TextButton(onClick = viewModel::loadMore) { Text(stringResource(R.string.history_load_more)) }
                        }
                    }
                }
            }
            // The right pane shows the selected record and its duration, or a hint when nothing is
            // selected.
            if (twoPane) {
                Column(Modifier.weight(1f).fillMaxSize().verticalScroll(rememberScrollState()).padding(BatterySpacing.normal)) {
                    val selected = state.selectedRecord
                    if (selected == null) {
                        Text(stringResource(R.string.history_select_entry), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        HistoryRecordDetails(selected, state.selectedDuration, boot, measurement, oldStatuses, statuses, plugged, unknown, fahrenheit, currentMultiplier, locale, zoneId)
                    }
                }
            }
        }
        // In one pane a tapped row's details open in a dialog.
        val dialogRecord = detailsId.value?.let { id -> state.records.firstOrNull { it.id == id } }
        // The dialog appears only in one pane and only while the tapped record is still in the
        // loaded list. A record that leaves the list therefore hides the dialog.
        if (!twoPane && dialogRecord != null && applicationDialogsAllowed()) {
            AlertDialog(
                onDismissRequest = { detailsId.value = null },
                confirmButton = { TextButton(onClick = { detailsId.value = null }) { Text(stringResource(R.string.history_confirm)) } },
                title = { Text(stringResource(R.string.history_details)) },
                text = {
                    HistoryRecordDetails(
                        dialogRecord, state.selectedDuration.takeIf { state.selectedPointId == dialogRecord.id }, boot,
                        measurement, oldStatuses, statuses, plugged, unknown, fahrenheit, currentMultiplier, locale, zoneId,
                    )
                },
            )
        }
    }

    // Each choice is wrapped in a DialogChoice with its label, its action and, for the imports, a
    // help text.
    if (actionsOpen && applicationDialogsAllowed()) {
        HistoryActionsDialog(
            listOf(
                DialogChoice(R.string.history_export_csv, { start(HistoryOperation.EXPORT_CSV) }),
                DialogChoice(R.string.history_export_json, { start(HistoryOperation.EXPORT_JSON) }),
                DialogChoice(R.string.history_import_json, { start(HistoryOperation.IMPORT_JSON) }, R.string.history_import_json_help),
                DialogChoice(R.string.history_import_csv, { start(HistoryOperation.IMPORT_CSV) }, R.string.csv_logs_import_help),
                DialogChoice(R.string.history_delete, { confirmDelete = true }),
            ),
            actionsOpen = { actionsOpen = it },
        )
    }
    // The confirmation closes itself before delete is called.
    if (confirmDelete && applicationDialogsAllowed()) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; viewModel.delete() }) { Text(stringResource(R.string.history_delete)) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.history_cancel)) } },
            text = { Text(stringResource(R.string.history_delete_confirm)) },
        )
    }
    val errorMessage = state.errorMessage
    if (errorMessage != null && applicationDialogsAllowed()) {
        // Remembered per view model, so the dismiss handler and the button share one stable
        // callback.
        val acknowledge = remember(viewModel) { AcknowledgeImportErrorAction(viewModel) }
        AlertDialog(
            onDismissRequest = acknowledge,
            confirmButton = { TextButton(onClick = acknowledge) { Text(stringResource(R.string.history_confirm)) } },
            text = { Text(errorMessage) },
        )
    }
}

/** The chart card: one chip per metric, the metric's chart over the range, and the fullscreen button. */
@Composable
private fun HistoryChartCard(state: HistoryUiState, viewModel: HistoryViewModel, fahrenheit: Boolean, currentMultiplier: Int) {
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth().padding(horizontal = BatterySpacing.normal, vertical = BatterySpacing.sm)) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(BatterySpacing.sm)) {
            // One chip per metric; tapping a chip switches the chart to that metric.
            items(HistoryMetric.entries.size) { index ->
                val metric = HistoryMetric.entries[index]
                FilterChip(
                    selected = metric == state.chartMetric,
                    onClick = { viewModel.chartMetric(metric) },
                    label = { Text(metricLabel(metric)) },
                )
            }
        }
        val chart = state.chart
        // The chart is left out when there is no model or the model has no points.
        if (chart != null && chart.count > 0) {
            MeasurementChart(
                model = chart,
                metric = state.chartMetric,
                fahrenheit = fahrenheit,
                modifier = Modifier.fillMaxWidth(),
                interactive = true,
                selectedTimestamp = state.selectedTime,
                onPointSelected = PointSelectHandler(viewModel),
                height = 160.dp,
                currentMultiplier = currentMultiplier,
            )
        }
        // Opens the fullscreen chart with the current metric, range and range label.
        TextButton(
            onClick = {
                context.startActivity(FullscreenChartActivity.intent(context, state.chartMetric, state.range, state.rangeLabel))
            },
        ) { Text(stringResource(R.string.history_open_chart)) }
    }
}

/** The record's status, time, readings and, when known, how long the state before it lasted. */
@Composable
private fun HistoryRecordDetails(
    record: HistoryRecord,
    duration: Long?,
    boot: String,
    measurement: String,
    oldStatuses: Array<String>,
    statuses: Array<String>,
    plugged: Array<String>,
    unknown: String,
    fahrenheit: Boolean,
    currentMultiplier: Int,
    locale: Locale,
    zoneId: ZoneId,
) {
    // Rebuilt only when the locale or time zone changes.
    val formatter = remember(locale, zoneId) {
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale).withZone(zoneId)
    }
    Column(verticalArrangement = Arrangement.spacedBy(BatterySpacing.xs)) {
        Text(
            historyRouteStatus(boot, measurement, oldStatuses, statuses, plugged, unknown, record.record),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(formatter.format(Instant.ofEpochMilli(record.record.time)), style = MaterialTheme.typography.bodyMedium)
        for (metric in HistoryMetric.entries) {
            // Metrics with no value in this record are skipped.
            val value = metric.value(record.record) ?: continue
            Text(
                metricLabel(metric) + ": " + historyValue(value, metric, fahrenheit, locale, currentMultiplier),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (duration != null) {
            // Milliseconds are cut down to whole minutes. For example, 5,399,999 ms becomes 89
            // minutes, which is then shown as hours and minutes.
            val text = DurationFormatter.formatShort(
                LocalContext.current.resources, (duration / 60_000L).toInt(), LongDurationFormat.HOURS_AND_MINUTES,
            )
            Text(stringResource(R.string.history_duration, text), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** The section's actions, each with its optional description; picking one closes the dialog first. */
@Composable
private fun HistoryActionsDialog(choices: List<DialogChoice>, actionsOpen: (Boolean) -> Unit) {
    AlertDialog(
        onDismissRequest = { actionsOpen(false) },
        confirmButton = { TextButton(onClick = { actionsOpen(false) }) { Text(stringResource(R.string.history_cancel)) } },
        title = { Text(stringResource(R.string.history_manage)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                for (choice in choices) {
                    TextButton(
                        onClick = {
                            actionsOpen(false)
                            choice.action()
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Column(Modifier.fillMaxWidth()) {
                            Text(stringResource(choice.label))
                            choice.description?.let {
                                Text(stringResource(it), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        },
    )
}
