/*
 * The diagnostics section as hosted in the main activity. Without a detail it shows the
 * diagnostics tabs; the "monitor" detail ("monitor:<key>" focuses one row) shows the monitor
 * operations: permissions and privileged access, the monitoring service (asked to answer through
 * a ResultReceiver, restarted once when it should run but stays silent), the history database,
 * background restrictions, charging diagnostic snapshots, debug logging and the report. A newer
 * check makes the replies and completions of older ones count for nothing (the generations).
 */
package codes.swistak.batterymonitor.diagnostics

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.advancedstats.AdvancedBatteryStatsCollector
import codes.swistak.batterymonitor.app.BatteryInfoActivity
import codes.swistak.batterymonitor.common.NotificationSettingsNavigator
import codes.swistak.batterymonitor.common.showToast
import codes.swistak.batterymonitor.monitoring.BatteryInfoService
import codes.swistak.batterymonitor.monitoring.MonitoringDesiredState
import codes.swistak.batterymonitor.monitoring.charginglimit.ChargingDiagnosticCondition
import codes.swistak.batterymonitor.monitoring.charginglimit.ChargingDiagnosticSnapshots
import codes.swistak.batterymonitor.privileged.PrivilegedAccess
import codes.swistak.batterymonitor.ui.diagnostics.DiagnosticReportInput
import codes.swistak.batterymonitor.ui.diagnostics.DiagnosticsScreen
import codes.swistak.batterymonitor.ui.diagnostics.DiagnosticsViewModel
import codes.swistak.batterymonitor.ui.diagnostics.MonitorAction
import codes.swistak.batterymonitor.ui.diagnostics.MonitorOperationScreen
import codes.swistak.batterymonitor.ui.diagnostics.PredictorDiagnosticsProjection
import codes.swistak.batterymonitor.ui.diagnostics.ReportPredictorStringLookup
import codes.swistak.batterymonitor.ui.diagnostics.ReportPreviewDialog
import codes.swistak.batterymonitor.ui.diagnostics.ReportStringLookup
import codes.swistak.batterymonitor.ui.diagnostics.buildDiagnosticReport
import codes.swistak.batterymonitor.ui.diagnostics.buildPredictorProjection
import codes.swistak.batterymonitor.ui.diagnostics.diagnosticsFormat
import codes.swistak.batterymonitor.ui.diagnostics.preparePredictorDiagnostics
import codes.swistak.batterymonitor.ui.diagnostics.readSavedPredictor
import codes.swistak.batterymonitor.ui.navigation.SectionOwner
import codes.swistak.batterymonitor.ui.theme.AppBatteryTheme
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Hosts the diagnostics section as a Compose view whose fields are Compose state, so assigning one
 * redraws the screen. Checks that run later, the service reply timeout and the database read, are
 * matched against the generation counters before they change anything. The instance-state bundle
 * keeps the open dialog, its chosen condition and whether the report preview is open.
 */
class DiagnosticsFragment : Fragment() {
    /**
     * Posts the service reply timeouts on the main thread. onDestroy removes every callback on it,
     * so a pending timeout never fires into a destroyed fragment.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /** Bumped by every service check; replies carry the number of the check they answer. */
    internal var serviceCheckGeneration = 0
    /**
     * Read by the service row as an "ago" time against SystemClock.elapsedRealtime, so it must
     * hold a value from that same clock. Null makes the row fall back to the plain running text.
     */
    internal var latestServiceResponseElapsedTime by mutableStateOf<Long?>(null)
    /**
     * Set only by handleMissingServiceResponse. The service row shows "no response" from it only
     * when no check is running and BatteryInfoService.isRunning is true.
     */
    internal var serviceCheckFailed by mutableStateOf(false)
    /**
     * True from the start of a service check until it ends. While true, the service row shows
     * "checking" and cannot be clicked, so a second check cannot start from that row.
     */
    private var checkingService by mutableStateOf(false)
    /**
     * Raised by each refreshAppOperation. refreshAppOperationComplete compares against it, so the
     * completion of an older round does nothing once a newer round has begun.
     */
    internal var appOperationGeneration = 0
    /**
     * Both monitorActions and the predictor producer read this counter during composition, so
     * raising it through refreshMonitoringStatus rebuilds every row and reloads the saved
     * predictor.
     */
    private var statusRevision by mutableIntStateOf(0)
    /**
     * Null until the first database check finishes, then whether logs.db is a readable file. While
     * it is null, the database row shows only the heartbeat time.
     */
    private var databaseReadable by mutableStateOf<Boolean?>(null)
    /**
     * Null until a root request answers. False shows the denied text, but only while
     * PrivilegedAccess.rootGranted is false.
     */
    private var rootRequestResult by mutableStateOf<Boolean?>(null)
    /**
     * Loaded in onResume and after each capture, and set to 0 when the snapshots are cleared. Zero
     * hides the report and clear rows.
     */
    private var snapshotCount by mutableIntStateOf(0)
    /**
     * Saved in onSaveInstanceState and read back in onCreate, so the report preview reopens after
     * the fragment is recreated.
     */
    internal var reportOpen by mutableStateOf(false)
    /**
     * Holds the open dialog and the chosen condition, and tracks whether a capture is running. It
     * is written to the bundle in onSaveInstanceState and restored in onCreate.
     */
    internal val dialogState = DiagnosticsDialogState()

    /**
     * Lazy, so ViewModelProvider is asked only on first use, after the fragment exists.
     */
    internal val viewModel: DiagnosticsViewModel by lazy { ViewModelProvider(this)[DiagnosticsViewModel::class.java] }

    /**
     * Looked up on every access through requireContext, so it may only be used while the fragment
     * is attached. The file holds the debug_logging switch.
     */
    private val preferences
        get() = requireContext().getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)

    /**
     * The detail the activity passed in the arguments. Null selects the tabbed screen.
     */
    private val detail: String? get() = arguments?.getString(BatteryInfoActivity.EXTRA_DETAIL)

    /**
     * A report file in the cache directory. ReportPreviewDialog is given it, and the
     * clear-diagnostics dialog deletes it.
     */
    private val pendingReportFile: File get() = File(requireContext().cacheDir, "diagnostics-report.txt")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            // A selection is stored only when there is one, so a missing key reads back as the
            // default -1 and takeIf turns it into null. A saved 2 is restored as 2.
            dialogState.restore(it.getString(STATE_DIALOG), it.getInt(STATE_SELECTION, -1).takeIf { value -> value >= 0 })
            reportOpen = it.getBoolean(STATE_REPORT)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            // Disposes the composition when the view tree's lifecycle is destroyed, that is with
            // the fragment's view rather than with the fragment.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { AppBatteryTheme { DiagnosticsContent() } }
        }

    override fun onResume() {
        super.onResume()
        // Runs without restart, so simply returning to the screen never starts the service. It
        // only checks the service and the database.
        refreshAppOperation(allowRestart = false) {}
        lifecycleScope.launch {
            // The file read runs on the IO dispatcher. The count is assigned back on
            // lifecycleScope's main-thread context, which Compose state needs.
            snapshotCount = withContext(Dispatchers.IO) { ChargingDiagnosticSnapshots.load(requireContext().applicationContext).size }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_DIALOG, dialogState.dialog?.name)
        // Written only when a condition is chosen. A missing key becomes null again on restore, as
        // onCreate shows.
        dialogState.selectedCondition?.let { outState.putInt(STATE_SELECTION, it) }
        outState.putBoolean(STATE_REPORT, reportOpen)
    }

    override fun onDestroy() {
        // Runs before super.onDestroy so that no timeout queued by checkService can run against
        // the destroyed fragment.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    @Composable
    private fun DiagnosticsContent() {
        val context = requireContext()
        // Reading statusRevision here subscribes this composition to it. Each
        // refreshMonitoringStatus therefore rebuilds the rows with fresh values.
        val actions = monitorActions(statusRevision)
        val savedDialogs = rememberSaveableStateHolder()
        val openDialog = dialogState.dialog
        // Runs each time the open dialog changes, with the holder that keeps every dialog's
        // saveable state under the dialog's name.
        LaunchedEffect(openDialog) { removeOtherDialogStates(openDialog, savedDialogs) }
        // "monitor:diagnostics_root" splits into ["monitor", "diagnostics_root"]. A null detail
        // gives an empty list, whose first element is null, so the tabs open.
        val parts = detail?.split(':').orEmpty()
        if (parts.firstOrNull() == "monitor") {
            // The second part names the row to focus. Plain "monitor" has no second part, so null
            // is passed and no row is focused.
            MonitorOperationScreen(MonitorGroups, actions, parts.getOrNull(1))
        } else {
            // Starts at null and runs again whenever statusRevision changes. The saved predictor
            // is read on the IO dispatcher, then combined with the service's recent state, the
            // current time and the first configured locale.
            val predictor by produceState<PredictorDiagnosticsProjection?>(null, statusRevision) {
                val (stored, readAt) = withContext(Dispatchers.IO) { readSavedPredictor(context) }
                value = buildPredictorProjection(
                    stored.getOrNull(),
                    BatteryInfoService.predictorRecentState,
                    System.currentTimeMillis(),
                    context.resources.configuration.locales[0],
                    context.resources,
                    readAt,
                )
            }
            // Only the service, root, Shizuku, start and stop rows reach the overview, in the
            // map's order. Changes made there call refreshMonitoringStatus, which rebuilds those
            // rows.
            DiagnosticsScreen(
                viewModel = viewModel,
                predictor = predictor,
                overviewActions = actions.filterKeys { it in OverviewKeys },
                onOpenMonitor = ::openMonitor,
                onExport = { reportOpen = true },
                onStatusChanged = ::refreshMonitoringStatus,
                initialTab = when (parts.firstOrNull()) {
                    "battery" -> 1
                    "charging" -> 2
                    "raw" -> 3
                    else -> 0
                },
            )
        }
        // Drawn after either screen, so the preview appears over both the tabs and the monitor
        // screen. Closing it clears the saved flag.
        if (reportOpen) {
            ReportPreviewDialog(::createReport, pendingReportFile) { reportOpen = false }
        }
        // Each dialog's saveable state is keyed by its enum name, so the fixed-limit slider keeps
        // its own value across recreation.
        openDialog?.let { dialog -> savedDialogs.SaveableStateProvider(dialog.name) { PresentDialog(dialog) } }
    }

    /**
     * Does nothing when the host is not a BatteryInfoActivity.
     */
    private fun openMonitor() {
        (activity as? BatteryInfoActivity)?.openSection(SectionOwner.DIAGNOSTICS, "monitor")
    }

    /** The monitor operation rows, keyed as the help and the settings icons know them. */
    private fun monitorActions(@Suppress("UNUSED_PARAMETER") revision: Int): Map<String, MonitorAction> {
        val context = requireContext()
        val strings = context.resources
        // Uses the same elapsed-realtime clock as the heartbeat times. A heartbeat at 4_000 read
        // at now 10_000 shows 6_000 ms as ago.
        val now = SystemClock.elapsedRealtime()
        val health = BatteryInfoService.healthState
        val desired = MonitoringDesiredState.read(context)
        // Zero, negative or null times give null, and the caller then shows its fallback text.
        fun ago(elapsed: Long?) = elapsed?.takeIf { it > 0L }
            ?.let { strings.getString(R.string.diag_ago, DiagnosticsDurationFormatter.format(context, now - it)) }
        val notificationsOn = NotificationManagerCompat.from(context).areNotificationsEnabled()
        // Read once per rebuild. The switch row's click writes the opposite of this value, passes
        // that same value to DebugLogCollector.sync, then rebuilds so the next read sees the new
        // setting.
        val debugLogging = preferences.getBoolean("debug_logging", false)
        // A running capture disables the capture row, so the condition dialog cannot be opened
        // again until finishCapture.
        val capturing = dialogState.capturing
        // A LinkedHashMap keeps this insertion order. filterKeys keeps it too, so the report lists
        // its status rows in this order.
        return linkedMapOf(
            "diagnostics_notifications" to MonitorAction(
                R.string.diagnostics_notifications,
                strings.getString(if (notificationsOn) R.string.diag_enabled else R.string.diag_disabled),
                onClick = { NotificationSettingsNavigator.openNotifications(context) },
            ),
            "diagnostics_live_updates" to MonitorAction(
                R.string.live_updates_notif_chan_name,
                strings.getString(if (BatteryInfoService.isLiveUpdateEnabledInSystem(context)) R.string.diag_enabled else R.string.diag_disabled),
                isVisible = BatteryInfoService.supportsLiveUpdates(),
                onClick = { NotificationSettingsNavigator.openNotifications(context) },
            ),
            "diagnostics_root" to MonitorAction(
                R.string.diagnostics_root,
                strings.getString(
                    when {
                        // A granted root wins over an earlier denial. When no request has been
                        // answered yet, the row invites a request.
                        PrivilegedAccess.rootGranted -> R.string.diag_root_granted
                        rootRequestResult == false -> R.string.diag_root_denied
                        else -> R.string.diag_root_request
                    },
                ),
                onClick = ::requestRoot,
            ),
            "diagnostics_shizuku" to MonitorAction(
                R.string.diagnostics_shizuku,
                strings.getString(
                    when {
                        // The states are checked in order: granted, then running (a request is
                        // possible), otherwise unavailable. The click re-reads them through
                        // refreshMonitoringStatus.
                        PrivilegedAccess.shizukuGranted() -> R.string.diag_shizuku_granted
                        PrivilegedAccess.shizukuRunning() -> R.string.diag_shizuku_request
                        else -> R.string.diag_shizuku_unavailable
                    },
                ),
                onClick = {
                    if (!viewModel.requestShizuku()) context.showToast(R.string.diag_shizuku_unavailable)
                    refreshMonitoringStatus()
                },
            ),
            "diagnostics_service" to MonitorAction(
                R.string.diagnostics_service,
                when {
                    // Checked in order: a running check, then a stopped service, then a failed
                    // reply. Otherwise the row shows the time since the last reply, or plain
                    // running when no reply has been recorded.
                    checkingService -> strings.getString(R.string.diag_service_checking)
                    !BatteryInfoService.isRunning -> strings.getString(R.string.diag_service_stopped)
                    serviceCheckFailed -> strings.getString(R.string.diag_service_no_response)
                    else -> latestServiceResponseElapsedTime
                        ?.let { strings.getString(R.string.diag_service_responded_ago, DiagnosticsDurationFormatter.format(context, now - it)) }
                        ?: strings.getString(R.string.diag_service_running)
                },
                isEnabled = !checkingService,
                onClick = { refreshAppOperation(allowRestart = true) {} },
            ),
            "diagnostics_heartbeat" to MonitorAction(
                R.string.diag_heartbeat,
                ago(health?.serviceHeartbeatElapsedTime) ?: strings.getString(R.string.diag_value_not_available),
                isVisible = health != null,
            ),
            "diagnostics_database" to MonitorAction(
                R.string.diagnostics_database,
                listOfNotNull(
                    when (databaseReadable) {
                        // A null result adds nothing. listOfNotNull drops it, so with no heartbeat
                        // either the summary is empty, and with both parts it reads "ok · 5 s
                        // ago".
                        true -> strings.getString(R.string.diag_database_ok)
                        false -> strings.getString(R.string.diag_database_missing)
                        null -> null
                    },
                    ago(health?.databaseHeartbeatElapsedTime),
                ).joinToString(" · "),
            ),
            "diagnostics_battery_optimization" to MonitorAction(
                R.string.diagnostics_battery_optimization,
                when (BackgroundSettingsNavigator.isIgnoringBatteryOptimizations(context)) {
                    // Ignoring battery optimizations means the optimization is off for the app, so
                    // true is shown as disabled. Null, when the power service is missing, shows
                    // not available.
                    true -> strings.getString(R.string.diag_disabled)
                    false -> strings.getString(R.string.diag_enabled)
                    null -> strings.getString(R.string.diag_value_not_available)
                },
                onClick = { BackgroundSettingsNavigator.openBatteryOptimization(context) },
            ),
            "diagnostics_vendor_settings" to MonitorAction(
                R.string.diagnostics_vendor_settings,
                "",
                onClick = { BackgroundSettingsNavigator.openVendorSettings(context) },
            ),
            "diagnostics_dont_kill_my_app" to MonitorAction(
                R.string.diagnostics_dont_kill_my_app,
                "",
                onClick = { BackgroundSettingsNavigator.openDontKillMyApp(context) },
            ),
            "monitor_start" to MonitorAction(
                R.string.diag_start_monitor,
                strings.getString(R.string.diagnostics_start_help),
                isVisible = !desired,
                onClick = ::startMonitor,
            ),
            "monitor_stop" to MonitorAction(
                R.string.diag_stop_monitor,
                "",
                isVisible = desired,
                onClick = { dialogState.open(DiagnosticsDialog.STOP_MONITOR) },
            ),
            "hint" to MonitorAction(
                R.string.charging_diagnostics_instructions_hint,
                strings.getString(R.string.charging_diagnostics_privileged_hint),
                isEnabled = false,
            ),
            "charging_diagnostics_capture" to MonitorAction(
                R.string.charging_diagnostics_capture,
                strings.getString(R.string.diag_snapshots_count, snapshotCount),
                isEnabled = !capturing,
                onClick = { dialogState.open(DiagnosticsDialog.CHARGING_CONDITION) },
            ),
            "charging_diagnostics_report" to MonitorAction(
                R.string.charging_diagnostics_report,
                "",
                isVisible = snapshotCount > 0,
                onClick = ::shareChargingReport,
            ),
            "charging_diagnostics_clear" to MonitorAction(
                R.string.charging_diagnostics_clear,
                "",
                isVisible = snapshotCount > 0,
                onClick = { dialogState.open(DiagnosticsDialog.CLEAR_CHARGING_SNAPSHOTS) },
            ),
            "debug_logging" to MonitorAction(
                R.string.diagnostics_debug_logs,
                strings.getString(R.string.diagnostics_debug_logs_help),
                checked = debugLogging,
                onClick = {
                    preferences.edit().putBoolean("debug_logging", !debugLogging).apply()
                    DebugLogCollector.sync(context, !debugLogging)
                    refreshMonitoringStatus()
                },
            ),
            "diagnostics_export" to MonitorAction(
                R.string.diagnostics_export,
                strings.getString(R.string.diag_export_report_help),
                onClick = { reportOpen = true },
            ),
            "diagnostics_clear" to MonitorAction(
                R.string.diagnostics_clear,
                strings.getString(R.string.diagnostics_clear_help),
                onClick = { dialogState.open(DiagnosticsDialog.CLEAR_DIAGNOSTICS) },
            ),
        )
    }

    @Composable
    private fun PresentDialog(dialog: DiagnosticsDialog) {
        when (dialog) {
            // OK is enabled only once a condition is chosen. When confirmCondition yields a
            // condition, the capture starts with it.
            DiagnosticsDialog.CHARGING_CONDITION -> AlertDialog(
                onDismissRequest = PresentDialog1DismissAction(dialogState),
                title = { Text(stringResource(R.string.diag_charging_condition)) },
                text = {
                    Column {
                        // The position in ConditionLabels is the stored selection, so reordering
                        // the list changes the meaning of saved selections. 0 is off and 4 is
                        // other.
                        ConditionLabels.forEachIndexed { index, label ->
                            Row(
                                Modifier.selectable(dialogState.selectedCondition == index) { dialogState.selectedCondition = index },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The click is null because the Row's selectable modifier already
                                // handles the tap for the whole line.
                                RadioButton(selected = dialogState.selectedCondition == index, onClick = null)
                                Text(stringResource(label))
                            }
                        }
                    }
                },
                confirmButton = {
                    TextButton(
                        enabled = dialogState.selectedCondition != null,
                        onClick = { dialogState.confirmCondition()?.let(::captureChargingSnapshot) },
                    ) { Text(stringResource(R.string.ok)) }
                },
                dismissButton = { TextButton(onClick = PresentDialog12DismissAction(dialogState)) { Text(stringResource(R.string.cancel)) } },
            )
            DiagnosticsDialog.FIXED_CHARGING_LIMIT -> {
                // Saved inside this dialog's SaveableStateProvider, so the value survives
                // recreation. It starts at 80 each time the dialog opens fresh.
                var limit by rememberSaveable { mutableIntStateOf(80) }
                AlertDialog(
                    onDismissRequest = PresentDialog3InnerDismissAction(dialogState),
                    title = { Text(stringResource(R.string.diag_condition_fixed)) },
                    text = {
                        Column {
                            Text(stringResource(R.string.diag_fixed_limit, limit))
                            // A range of 60..100 with 39 steps gives 41 positions, one per whole
                            // percent. roundToInt snaps a drag value such as 79.6 to 80.
                            Slider(value = limit.toFloat(), onValueChange = { limit = it.roundToInt() }, valueRange = 60f..100f, steps = 39)
                        }
                    },
                    confirmButton = {
                        TextButton(onClick = {
                            dialogState.dismiss()
                            captureChargingSnapshot(ChargingDiagnosticCondition.Fixed(limit))
                        }) { Text(stringResource(R.string.ok)) }
                    },
                    dismissButton = { TextButton(onClick = PresentDialog12DismissAction(dialogState)) { Text(stringResource(R.string.cancel)) } },
                )
            }
            // Confirming stops monitoring through setMonitoring(false), which also rebuilds the
            // rows.
            DiagnosticsDialog.STOP_MONITOR -> ConfirmDialog(
                R.string.diag_stop_monitor,
                R.string.diag_stop_monitor_body,
                PresentDialog4DismissAction(dialogState),
            ) { setMonitoring(false) }
            DiagnosticsDialog.CLEAR_DIAGNOSTICS -> ConfirmDialog(
                R.string.diagnostics_clear,
                R.string.diagnostics_clear_help,
                PresentDialog6InnerDismissAction(dialogState),
            ) {
                // The context and the file are taken on the main thread before the IO job starts.
                // The background work therefore never calls requireContext.
                val context = requireContext().applicationContext
                val report = pendingReportFile
                // Clears the rolling debug log files and deletes the last report file. Snapshots
                // are left alone, since they have their own clear dialog.
                lifecycleScope.launch(Dispatchers.IO) {
                    DebugLogCollector.files(context).clear()
                    report.delete()
                }
            }
            DiagnosticsDialog.CLEAR_CHARGING_SNAPSHOTS -> ConfirmDialog(
                R.string.charging_diagnostics_clear,
                R.string.charging_diagnostics_clear_help,
                PresentDialog10DismissAction(dialogState),
            ) {
                // Runs on the main thread. The count is reset right away, which hides the report
                // and clear rows.
                ChargingDiagnosticSnapshots.clear(requireContext())
                snapshotCount = 0
            }
        }
    }

    @Composable
    private fun ConfirmDialog(title: Int, text: Int, dismiss: () -> Unit, confirm: () -> Unit) {
        // The OK button dismisses the dialog before running confirm. A confirm that opens state or
        // starts work therefore does so with the dialog already closed.
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text(stringResource(title)) },
            text = { Text(stringResource(text)) },
            confirmButton = {
                TextButton(onClick = {
                    dismiss()
                    confirm()
                }) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = { TextButton(onClick = PresentDialog12DismissAction(dialogState)) { Text(stringResource(R.string.cancel)) } },
        )
    }

    private fun requestRoot() {
        viewModel.requestRoot { granted ->
            rootRequestResult = granted
            // The answer may arrive after the fragment has been detached. isAdded guards
            // requireContext for the toast, while the state update and the rebuild still run.
            if (!granted && isAdded) requireContext().showToast(R.string.diag_root_denied)
            refreshMonitoringStatus()
        }
    }

    private fun startMonitor() = setMonitoring(true)

    private fun setMonitoring(enabled: Boolean) {
        val context = requireContext()
        // A failed save only shows a toast. The rows are rebuilt anyway, so they show the state
        // that was actually read back.
        if (!BatteryInfoService.setMonitoringEnabled(context, enabled)) context.showToast(R.string.monitoring_state_save_failed)
        refreshMonitoringStatus()
        // Enabling verifies the service with one check and no restart. Disabling needs no check.
        if (enabled) checkService(allowRestart = false)
    }

    private fun captureChargingSnapshot(condition: ChargingDiagnosticCondition) {
        // When beginCapture refuses, nothing starts. finishCapture is reached only on the path
        // that began a capture.
        if (!dialogState.beginCapture()) return
        val context = requireContext().applicationContext
        // The view model state and the privileged setting are read on the main thread before the
        // IO work, so the capture uses the values shown at the moment of the click.
        val state = viewModel.state.value
        val privileged = viewModel.privilegedEnabledInSettings
        lifecycleScope.launch {
            try {
                snapshotCount = withContext(Dispatchers.IO) {
                    // The screen may not have collected basic stats, for example on the monitor
                    // screen. In that case they are collected fresh from the platform.
                    val basic = state.basic ?: AdvancedBatteryStatsCollector.collectBasic(context)
                    ChargingDiagnosticSnapshots.save(
                        context,
                        ChargingDiagnosticSnapshots.capture(context, condition, basic, state.advanced, privileged),
                    )
                    // Reloads the count after saving, so it matches what is stored rather than a
                    // counter kept in memory.
                    ChargingDiagnosticSnapshots.load(context).size
                }
                if (isAdded) requireContext().showToast(R.string.diag_captured)
            } finally {
                // In finally, so a failed save still ends the capture and enables the capture row
                // again.
                dialogState.finishCapture()
            }
        }
    }

    private fun shareChargingReport() {
        val context = requireContext()
        // Each snapshot's report is joined by a newline. With no snapshots the text is empty,
        // though the row that calls this is hidden then.
        val text = ChargingDiagnosticSnapshots.load(context).joinToString("\n") { ChargingDiagnosticSnapshots.report(it) }
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.charging_diagnostics_title))
            .putExtra(Intent.EXTRA_TEXT, text)
        // Wrapped in a chooser so the user picks the target app. Whether anything could be started
        // is not checked here.
        NotificationSettingsNavigator.start(context, Intent.createChooser(send, getString(R.string.charging_diagnostics_report)))
    }

    /** The report text; runs off the main thread. */
    private fun createReport(includeLogs: Boolean): String {
        val context = requireContext()
        val resources = context.resources
        val format = diagnosticsFormat(context)
        // Blocks this thread for the predictor read, which is acceptable only because the report
        // is built off the main thread.
        val (stored, readAt) = runBlocking { readSavedPredictor(context) }
        val predictor = preparePredictorDiagnostics(
            stored.getOrNull(),
            BatteryInfoService.predictorRecentState,
            System.currentTimeMillis(),
            format.locale,
            ReportPredictorStringLookup(resources),
            readAt,
        )
        // Status rows only; a switch row reports its state.
        val monitor = monitorActions(statusRevision).filterKeys { it in ReportKeys }.values.filter { it.isVisible }
            .map { action ->
                resources.getString(action.title) to when (action.checked) {
                    // A row without a switch reports its summary. A switch row reports its state,
                    // so debug logging appears as enabled or disabled.
                    null -> action.summary
                    true -> resources.getString(R.string.diag_enabled)
                    false -> resources.getString(R.string.diag_disabled)
                }
            }
        // A failed lookup or a null versionName becomes null. orEmpty and trim then turn
        // "codes.swistak.batterymonitor " into the bare package name.
        val version = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
        return buildDiagnosticReport(
            DiagnosticReportInput(
                appVersion = "${context.packageName} ${version.orEmpty()}".trim(),
                // The monitor screen collects nothing itself: the report then reads the platform's values.
                state = viewModel.state.value.let { if (it.basic == null) it.copy(basic = AdvancedBatteryStatsCollector.collectBasic(context)) else it },
                format = format,
                predictor = predictor,
                monitor = monitor,
                chargingSnapshots = ChargingDiagnosticSnapshots.load(context).map { ChargingDiagnosticSnapshots.report(it) },
                debugLogs = if (includeLogs) DebugLogCollector.files(context) else null,
            ),
            viewModel.projectionCache,
            ReportStringLookup(resources),
        )
    }

    internal fun setCheckingService(checking: Boolean) {
        // Kept as a setter so checks and their replies from outside this class can change the
        // private state.
        checkingService = checking
    }

    internal fun refreshMonitoringStatus() {
        // Every composable that read statusRevision recomposes, so each row and the predictor are
        // read again.
        statusRevision++
    }

    /** Asks the service to answer; silence within the timeout counts as a missing response. */
    internal fun checkService(allowRestart: Boolean, restarting: Boolean = false, onComplete: () -> Unit = {}) {
        // The check needs a context, so a detached fragment does nothing and onComplete is not
        // called.
        if (!isAdded) return
        // Each check takes a new number. A reply or timeout carrying an older number is ignored.
        val generation = ++serviceCheckGeneration
        // The receiver and the timeout share this flag. The timeout acts only while it is still
        // false, and sets it first so the check is not handled twice.
        val received = Ref.BooleanRef()
        setCheckingService(true)
        BatteryInfoService.requestDiagnosticsCheck(
            requireContext(),
            MonitoringServiceResponseReceiver(generation, this, received, restarting, allowRestart, onComplete, mainHandler),
        )
        // After 3 seconds without a reply, a check that is still the newest and still attached is
        // treated as a missing response.
        mainHandler.postDelayed({
            if (generation == serviceCheckGeneration && isAdded && !received.element) {
                received.element = true
                handleMissingServiceResponse(generation, restarting, allowRestart, onComplete)
            }
        }, ServiceResponseTimeoutMillis)
    }

    /**
     * A service that should run but did not answer is started again once (when [allowRestart]);
     * otherwise the check ends as failed.
     */
    internal fun handleMissingServiceResponse(generation: Int, restarting: Boolean, allowRestart: Boolean, onComplete: () -> Unit) {
        // Tested again because the call can come from outside the timeout. A newer check or a
        // detached fragment ends it silently.
        if (generation != serviceCheckGeneration || !isAdded) return
        val context = requireContext()
        // A restart needs permission, no restart within this check, and monitoring wanted.
        // onResume passes allowRestart false, so there silence just fails.
        if (allowRestart && !restarting && MonitoringDesiredState.read(context)) {
            BatteryInfoService.startForegroundServiceSafely(context)
            // The second check carries restarting = true. If the service stays silent again, the
            // same path falls through to failure, so there is at most one restart per check.
            checkService(allowRestart, restarting = true, onComplete)
            return
        }
        // Silence counts as a failure only if the service runs or should run. A stopped, unwanted
        // service is expected to be silent.
        serviceCheckFailed = BatteryInfoService.isRunning || MonitoringDesiredState.read(context)
        setCheckingService(false)
        refreshMonitoringStatus()
        onComplete()
    }

    /** Checks the service and the history database; [onComplete] runs once both are done. */
    internal fun refreshAppOperation(allowRestart: Boolean, onComplete: () -> Unit) {
        if (!isAdded) return
        // A new round makes the completions of any earlier round ignore themselves.
        val generation = ++appOperationGeneration
        // Two parts must finish, the service check and the database read. Both completions share
        // this counter, so onComplete runs only after both.
        val remaining = Ref.IntRef().apply { element = 2 }
        checkService(allowRestart, onComplete = RefreshAppOperationCompletion1(generation, this, remaining, onComplete))
        val completion = RefreshAppOperationCompletion2(generation, this, remaining, onComplete)
        // Only the path is resolved here. The file is tested for existence and readability on the
        // IO dispatcher.
        val database = requireContext().getDatabasePath("logs.db")
        lifecycleScope.launch {
            databaseReadable = withContext(Dispatchers.IO) { database.isFile && database.canRead() }
            // Runs on the main thread after the read, counting down the database part of the
            // round.
            completion()
        }
    }

    companion object {
        private const val STATE_DIALOG = "diagnostics_dialog"
        private const val STATE_SELECTION = "diagnostics_selection"
        private const val STATE_REPORT = "diagnostics_report"
        /**
         * How long a service check waits for a reply before handling a missing response, and
         * before the single restart when one is allowed.
         */
        private const val ServiceResponseTimeoutMillis = 3_000L

        /**
         * The options of the charging condition dialog. Their index is the selection saved in the
         * bundle.
         */
        private val ConditionLabels = listOf(
            R.string.diag_condition_off,
            R.string.diag_condition_fixed,
            R.string.diag_condition_adaptive,
            R.string.diag_condition_scheduled,
            R.string.diag_condition_other,
        )

        /**
         * The rows copied into the report. Links and buttons are left out because they carry no
         * state.
         */
        private val ReportKeys = setOf(
            "diagnostics_notifications", "diagnostics_live_updates", "diagnostics_root", "diagnostics_shizuku",
            "diagnostics_service", "diagnostics_heartbeat", "diagnostics_database", "diagnostics_battery_optimization",
            "charging_diagnostics_capture", "debug_logging",
        )

        /**
         * The rows the overview tab shows out of the full map.
         */
        private val OverviewKeys = setOf("diagnostics_service", "diagnostics_root", "diagnostics_shizuku", "monitor_start", "monitor_stop")

        /**
         * Section titles with the keys of their rows for the monitor screen. A key missing from
         * monitorActions has no row to show.
         */
        internal val MonitorGroups: List<Pair<Int, List<String>>> = listOf(
            R.string.diagnostics_permissions to
                listOf("diagnostics_notifications", "diagnostics_live_updates", "diagnostics_root", "diagnostics_shizuku"),
            R.string.diagnostics_monitoring to listOf(
                "diagnostics_service", "diagnostics_heartbeat", "diagnostics_database", "diagnostics_battery_optimization",
                "diagnostics_vendor_settings", "diagnostics_dont_kill_my_app", "monitor_start", "monitor_stop",
            ),
            R.string.charging_diagnostics_title to
                listOf("hint", "charging_diagnostics_capture", "charging_diagnostics_report", "charging_diagnostics_clear"),
            R.string.diagnostics_device_and_logs to listOf("debug_logging", "diagnostics_export", "diagnostics_clear"),
        )
    }
}

/** One of the app-operation checks finished; the last one of a current generation completes it. */
internal fun refreshAppOperationComplete(
    generation: Int,
    fragment: DiagnosticsFragment,
    remaining: Ref.IntRef,
    onComplete: () -> Unit,
) {
    // Counts down once per finished part. On reaching zero, a round that is still current and
    // attached rebuilds the rows and then calls onComplete. A stale round reaches zero without
    // effect.
    remaining.element--
    if (remaining.element == 0 && generation == fragment.appOperationGeneration && fragment.isAdded) {
        fragment.refreshMonitoringStatus()
        onComplete()
    }
}
