/*
 * Builds the current-state route: it gathers monitoring state, preferences, notification and
 * battery-optimization status, a live current reading and a logged trend, then hands them with
 * callbacks to CurrentStateScreen. Preferences are re-read whenever a SharedPreferences listener
 * bumps a revision counter. The permission and optimization flags are re-checked on every resume.
 * The live reading is collected only while the lifecycle is STARTED and the view model's
 * currentOwner lock is held. The trend reloads each time a history-change event sets a fresh
 * request.
 */
package codes.swistak.batterymonitor.ui.current

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.PowerManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.common.NotificationSettingsNavigator
import codes.swistak.batterymonitor.diagnostics.BackgroundSettingsNavigator
import codes.swistak.batterymonitor.logs.HistoryChartModel
import codes.swistak.batterymonitor.logs.LogsRepository
import codes.swistak.batterymonitor.monitoring.BatteryCurrent
import codes.swistak.batterymonitor.monitoring.BatteryCurrentReading
import codes.swistak.batterymonitor.monitoring.BatteryInfoService
import codes.swistak.batterymonitor.monitoring.presentation.CurrentDemand
import codes.swistak.batterymonitor.monitoring.presentation.MonitoringUiState
import codes.swistak.batterymonitor.ui.current.CurrentStateModelKt.currentStateModel
import codes.swistak.batterymonitor.ui.current.CurrentStateModelKt.predictionSelectionContext
import codes.swistak.batterymonitor.ui.history.HistoryChangeEffect
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.StateFlow

/**
 * Route-level screen wrapper for current state presentation.
 *
 * [monitoringStateFlow] is the monitor's published state (BatteryInfoService.monitoringRepository)
 * and [serviceCurrent] the live current the running monitor reads for this screen's demand, which
 * [onCurrentDemand] passes on; [onRetry] asks the monitor again while it has no reading.
 * [onNavigate] opens the monitor operations, for the measurement whose reading needs access (null:
 * the page as a whole). [currentMeasurement] opens that measurement's sheet once, then
 * [onCurrentMeasurementSelected] runs.
 */
@Composable
internal fun CurrentStateRoute(
    viewModel: CurrentStateViewModel,
    monitoringStateFlow: StateFlow<MonitoringUiState>,
    serviceCurrent: StateFlow<BatteryCurrentReading?>,
    onCurrentDemand: (CurrentDemand) -> Unit,
    onRetry: () -> Unit,
    preferences: SharedPreferences,
    onNavigate: (CurrentMeasurement?) -> Unit,
    onSettings: () -> Unit,
    modifier: Modifier = Modifier,
    onRequestPermission: () -> Unit = { onNavigate(null) },
    currentMeasurement: CurrentMeasurement? = null,
    onCurrentMeasurementSelected: () -> Unit = {},
    onOpenHistory: () -> Unit = {},
) {
    val context = LocalContext.current
    val fallbackTemperatureUnit = stringResource(R.string.default_temperature_unit)
    val monitoringState by monitoringStateFlow.collectAsStateWithLifecycle()
    // Any key change bumps this counter, whichever key it was, and its only use is to invalidate
    // the remembered currentPreferences below.
    var preferencesRevision by remember { mutableIntStateOf(0) }
    var isNotificationPermissionGranted by remember {
        mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled())
    }
    var isIgnoringBatteryOptimizations by remember {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        mutableStateOf(
            powerManager.isIgnoringBatteryOptimizations(context.packageName),
        )
    }
    // Keyed on preferences, so a new instance gets its own listener and the old one is
    // unregistered in onDispose rather than left bumping the counter.
    DisposableEffect(preferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            preferencesRevision += 1
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose {
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
    // Both settings can change outside the app, so re-reading on every ON_RESUME updates the flags
    // when the user returns from the system screens opened at 208 and 211.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        isNotificationPermissionGranted = NotificationManagerCompat.from(context).areNotificationsEnabled()
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        isIgnoringBatteryOptimizations =
            powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }
    // This is recomputed when the revision or the fallback unit string changes, and otherwise
    // reused.
    val currentPreferences =
        remember(preferencesRevision, fallbackTemperatureUnit) {
            preferences.currentPreferences(fallbackTemperatureUnit)
        }
    var refreshCurrent by remember { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val appContext = context.applicationContext
    // The monitoring flag starts as true until the first read. Each MONITORING_DESIRED_CHANGED
    // broadcast triggers a fresh read of MonitoringDesiredState. Collection stops
    // below STARTED and restarts on re-entry.
    val monitoringEnabled by produceState(
        initialValue = true,
        key1 = appContext,
        key2 = lifecycleOwner,
    ) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            this@produceState.observeMonitoringEnabled(appContext)
        }
    }
    // These wrappers let the long-running collector read current values through the states passed
    // below without restarting produceState, whose only keys are lifecycleOwner and
    // serviceCurrent.
    val latestPreferences = rememberUpdatedState(currentPreferences)
    val latestRefreshCurrent = rememberUpdatedState(refreshCurrent)
    // The reading starts from viewModel.reading, so a re-entered screen shows the last reading at
    // once.
    val rawCurrent by
        produceState<BatteryCurrentReading?>(
            initialValue = viewModel.reading,
            key1 = lifecycleOwner,
            key2 = serviceCurrent,
        ) {
            // Only one screen at a time reads the live current: the producer holds the view
            // model's currentOwner lock while its monitor runs.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                CurrentStateProducer(
                    serviceCurrent,
                    latestPreferences,
                    latestRefreshCurrent,
                    onCurrentDemand,
                    context,
                    this@produceState,
                    viewModel,
                ).run()
            }
        }
    // The multiplier is applied at display time, so changing it rescales the shown value without
    // restarting collection. If acquiredAt is null, the wall time is null too.
    val currentReading = rawCurrent?.let {
        CurrentReading(
            BatteryCurrent.scaleMicroAmps(it.microAmps, currentPreferences.currentMultiplier),
            it.acquiredAt?.wallMillis,
            it.source,
            it.acquiredAt,
        )
    }
    var showFullRange by rememberSaveable { mutableStateOf(false) }
    // rangeCharging and rangeTarget record the prediction context that the saved showFullRange
    // choice belongs to.
    var rangeCharging by rememberSaveable {
        mutableStateOf(monitoringState.snapshot?.let(::predictionSelectionContext)?.first)
    }
    var rangeTarget by rememberSaveable {
        mutableStateOf(monitoringState.snapshot?.let(::predictionSelectionContext)?.second)
    }
    val selectionContext = monitoringState.snapshot?.let(::predictionSelectionContext)
    val samePredictionContext =
        selectionContext == null ||
            (
                selectionContext.first == rangeCharging &&
                    selectionContext.second == rangeTarget
            )
    // When the context changes, the effect collapses the full range if the new context differs and
    // then adopts it. After that, samePredictionContext is true again.
    LaunchedEffect(selectionContext) {
        if (selectionContext != null) {
            if (!samePredictionContext) {
                showFullRange = false
            }
            rangeCharging = selectionContext.first
            rangeTarget = selectionContext.second
        }
    }
    val model =
        currentStateModel(
            monitoringState,
            showFullRange && samePredictionContext,
            monitoringEnabled,
            isNotificationPermissionGranted,
        )

    val logsRepository = remember(context.applicationContext) { LogsRepository(context.applicationContext) }
    // System.nanoTime makes every history event a distinct key, so produceState restarts even when
    // the flag repeats. A null value means nothing is loaded before the first event.
    var trendRequest by remember { mutableStateOf<Pair<Long, Boolean>?>(null) }

    HistoryChangeEffect(
        { trendRequest = System.nanoTime() to false },
        { trendRequest = System.nanoTime() to true },
    )
    val trend by produceState<HistoryChartModel?>(
        initialValue = viewModel.trend,
        key1 = currentPreferences.loggingEnabled,
        key2 = trendRequest,
    ) {
        // Disabling logging also clears the cached trend and revision, so turning it back on never
        // shows stale data.
        if (!currentPreferences.loggingEnabled) {
            value = null
            viewModel.trend = null
            viewModel.trendRevision = null
            return@produceState
        }
        // With no request yet, the trend keeps the initial viewModel.trend.
        val request = trendRequest ?: return@produceState
        try {
            value = viewModel.refreshTrend(logsRepository, request.second)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed load keeps the trend shown so far.
        }
    }
    CurrentStateScreen(
        model,
        currentPreferences,
        currentReading,
        { showFullRange = !showFullRange },
        onNavigate,
        onSettings,
        modifier,
        onRequestPermission,
        {
            // The refresh count always increments, which the collector sees through
            // latestRefreshCurrent. onRetry runs only while the service has no current value.
            refreshCurrent += 1
            if (serviceCurrent.value == null) {
                onRetry()
            }
        },
        !isIgnoringBatteryOptimizations,
        {
            // The optimization flag is updated by the ON_RESUME effect once the user returns.
            openAppBatteryOptimizationSettings(context)
        },
        {
            openAppBatteryUsageSettings(context)
        },
        trend,
        currentMeasurement,
        onCurrentMeasurementSelected,
        onOpenHistory = onOpenHistory,
        // Turning monitoring on starts the service; the desired-state broadcast then updates
        // monitoringEnabled above.
        onMonitoringChange = { enabled -> BatteryInfoService.setMonitoringEnabled(context, enabled) },
    )
}

/** The system's battery optimization settings; false when no screen for them could be opened. */
private fun openAppBatteryOptimizationSettings(context: Context): Boolean =
    BackgroundSettingsNavigator.openBatteryOptimization(context)

/** Android's battery usage screen. */
private fun openAppBatteryUsageSettings(context: Context): Boolean =
    NotificationSettingsNavigator.start(context, Intent(Intent.ACTION_POWER_USAGE_SUMMARY))
