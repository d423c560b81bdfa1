/*
 * Builds the battery current-state screen from two composables. The route collects the monitoring
 * view model's UI state, parses the default shared preferences into a CurrentPreferences value,
 * and checks the notification and battery-optimization permissions on every resume. It keeps the
 * UI-only state: the expanded flag, the prediction selection and the target adjustment. From that
 * state it derives a CurrentStateModel through currentStateModel and passes everything, plus
 * callbacks, to the stateless screen. The screen draws a hero cell, a prediction card, a
 * time-since-last-status line and a metric grid.
 */
package codes.swistak.batterymonitor.ui.current

import android.content.Context
import android.content.SharedPreferences
import android.os.PowerManager
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.app.NotificationManagerCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.preference.PreferenceManager
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.common.DurationFormatter
import codes.swistak.batterymonitor.common.NotificationSettingsNavigator
import codes.swistak.batterymonitor.diagnostics.BackgroundSettingsNavigator
import codes.swistak.batterymonitor.settings.LongDurationFormat
import codes.swistak.batterymonitor.settings.temperatureUnit
import codes.swistak.batterymonitor.ui.components.BatteryCellHero
import codes.swistak.batterymonitor.ui.components.MetricGrid
import codes.swistak.batterymonitor.ui.navigation.SectionOwner

/**
 * Immutable set of the settings the screen reads. Because it is a data class, two reads of
 * unchanged settings compare equal.
 */
data class CurrentPreferences(
    val showRemaining: Boolean,
    val preferAverageCurrent: Boolean,
    val refreshIntervalMs: Long,
    val multiplier: Int,
    val temperatureFahrenheit: Boolean,
    val longDurationFormat: LongDurationFormat,
    val predictionType: String,
    val loggingEnabled: Boolean,
    val usePrivilegedAccess: Boolean,
)

/**
 * Stateful entry point that owns the view model, the preference listener and the UI selections,
 * and hands only plain values and lambdas to CurrentStateScreen.
 */
@Composable
fun CurrentStateRoute(
    navigateToSection: (SectionOwner) -> Unit,
    onConnectedClick: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenPowerProfile: () -> Unit = { navigateToSection(SectionOwner.DIAGNOSTICS) },
    onOpenAccessibilitySettings: () -> Unit = {},
) {
    val context = LocalContext.current
    val monitoringViewModel: MonitoringViewModel = hiltViewModel()
    val state by monitoringViewModel.uiState.collectAsStateWithLifecycle()
    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    // Bumped on every preference change so the preferences are read again.
    var refreshTick by remember { mutableIntStateOf(0) }
    var notificationsEnabled by remember { mutableStateOf(false) }
    var batteryOptimizationIgnored by remember { mutableStateOf(false) }
    // The listener fires for any key, so every change bumps the tick and re-reads all preferences.
    // Unregistering in onDispose stops callbacks once the route leaves composition or the
    // preferences instance changes.
    DisposableEffect(sharedPreferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> refreshTick++ }
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
    // Both flags are checked on every resume, so changes made in the system settings screens this
    // route opens show up on return. Until the first resume both stay false.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        batteryOptimizationIgnored = (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(context.packageName)
    }
    // Goes up when the live current is tapped while disconnected and is passed down as
    // reconnectTick.
    var reconnectTick by remember { mutableIntStateOf(0) }
    // Keyed on refreshTick, so ordinary recompositions reuse the parsed object and only a
    // preference change parses again. The locale is passed as the configuration's language-tag
    // list.
    val preferences = remember(refreshTick) {
        sharedPreferences.currentPreferences(context.resources.configuration.locales.toLanguageTags())
    }
    // Switches the metric grid between one column and two.
    var expanded by remember { mutableStateOf(false) }
    // The prediction selection starts from the context the snapshot itself reports.
    var predictionUnplugged by remember { mutableStateOf(state.snapshot?.predictionSelectionContext()?.first) }
    var predictionTarget by remember { mutableStateOf(state.snapshot?.predictionSelectionContext()?.second) }
    // Null until the first target press, then a pair of a counter and a direction, with true for
    // next and false for previous. For example, next gives (1, true) and then previous gives (2,
    // false).
    var targetAdjustment by remember { mutableStateOf<Pair<Int, Boolean>?>(null) }
    // Recomputed on every recomposition from the collected state, the preferences and the current
    // selections.
    val model = currentStateModel(state, preferences, predictionUnplugged, predictionTarget, targetAdjustment)
    CurrentStateScreen(
        uiState = state,
        preferences = preferences,
        model = model,
        expanded = expanded,
        reconnectTick = reconnectTick,
        notificationsEnabled = notificationsEnabled,
        batteryOptimizationIgnored = batteryOptimizationIgnored,
        navigateToSection = navigateToSection,
        // The counter makes each request a new value even when the direction repeats.
        onNextTarget = { targetAdjustment = ((targetAdjustment?.first ?: 0) + 1) to true },
        onPreviousTarget = { targetAdjustment = ((targetAdjustment?.first ?: 0) + 1) to false },
        onToggleExpanded = { expanded = !expanded },
        onLiveCurrentClick = {
            if (monitoringViewModel.currentState.value.connected) {
                // The connection flag is read from the view model at click time. When connected
                // the caller's handler runs; otherwise the reconnect counter is bumped.
                onConnectedClick()
            } else {
                reconnectTick++
            }
        },
        modifier = modifier,
        onOpenPowerProfile = onOpenPowerProfile,
        onOpenAccessibilitySettings = onOpenAccessibilitySettings,
        onOpenNotificationSettings = { NotificationSettingsNavigator.openNotifications(context) },
        onOpenBatteryOptimizationSettings = {
            if (!BackgroundSettingsNavigator.openBatteryOptimization(context)) {
                // A short toast is shown only when the navigator reports that it could not open
                // the battery-optimization screen.
                Toast.makeText(
                    context,
                    R.string.diag_value_not_available,
                    Toast.LENGTH_SHORT,
                ).show()
            }
        },
    )
}

/**
 * Stateless rendering of the given state. It reports interactions only through callbacks, and
 * selectedDetail is the only state it keeps itself.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CurrentStateScreen(
    uiState: MonitoringUiState,
    preferences: CurrentPreferences,
    model: CurrentStateModel,
    expanded: Boolean,
    reconnectTick: Int,
    notificationsEnabled: Boolean,
    batteryOptimizationIgnored: Boolean,
    navigateToSection: (SectionOwner) -> Unit,
    onNextTarget: () -> Unit,
    onPreviousTarget: () -> Unit,
    onLiveCurrentClick: () -> Unit,
    modifier: Modifier = Modifier,
    compactMetrics: Boolean = false,
    onOpenPowerProfile: () -> Unit = { navigateToSection(SectionOwner.DIAGNOSTICS) },
    onOpenAccessibilitySettings: () -> Unit = {},
    onOpenNotificationSettings: () -> Unit = {},
    onOpenBatteryOptimizationSettings: () -> Unit = {},
    onToggleExpanded: () -> Unit = {},
) {
    val resources = LocalContext.current.resources
    val snapshot = uiState.snapshot
    val reading = model.reading

    fun measurementTime(field: String): Long? = snapshot?.fieldMeasurementTimes?.get(field)?.wallMillis

    fun source(fallback: String, measurement: CurrentMeasurement): String =
        currentMeasurementSource(measurement, snapshot, reading?.source) ?: fallback

    var selectedDetail by remember { mutableStateOf<String?>(null) }

    Column(modifier = modifier) {
        // The subtitle joins the status label and a non-blank detail label with a middle dot, so a
        // status of "Charging" with a blank detail gives just "Charging". The second, comma-joined
        // text drops only null entries. It carries the level, headline, labels and, when the
        // snapshot reports one, the prediction target.
        BatteryCellHero(
            stringResource(R.string.nav_battery_group),
            snapshot?.levelPercent,
            model.headline,
            listOfNotNull(model.statusLabel, model.detailLabel.takeIf { it.isNotBlank() }).joinToString(" \u00b7 "),
            listOfNotNull(
                snapshot?.let { "${it.levelPercent}%" },
                model.headline,
                model.statusLabel,
                model.detailLabel,
                snapshot?.predictionSelectionContext()?.second?.let {
                    // Added only when the snapshot's selection context reports a target.
                    stringResource(R.string.current_prediction_target, it)
                },
            ).joinToString(", "),
            Modifier.fillMaxWidth(),
            snapshot?.predictionSelectionContext()?.second,
            snapshot?.status == 2,
            expanded,
        )

        // Tapping the card records "prediction" as the selected detail.
        Card(
            onClick = { selectedDetail = "prediction" },
            modifier = Modifier.fillMaxWidth(),
        ) {
            FlowRow {
                Text(
                    text = model.targetLabel,
                    modifier = Modifier.alignByBaseline(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The button appears only when the model reports an alternative and its percent is
                // non-null. Tapping it calls onNextTarget, which in the route bumps the target
                // adjustment.
                if (model.hasAlternative && model.alternativeTargetPercent != null) {
                    TextButton(
                        onClick = onNextTarget,
                        modifier = Modifier.alignByBaseline(),
                    ) {
                        Text(stringResource(R.string.current_show_to_target, model.alternativeTargetPercent))
                    }
                }
            }
        }

        // The line is shown only when a status time was recorded (above zero) and lastPercent is
        // non-negative. Otherwise it is left out entirely.
        if (snapshot != null && snapshot.lastStatusTimeMillis > 0L && snapshot.lastPercent >= 0) {
            // Elapsed whole minutes come from integer division, so 150000 ms gives 2. Clamping to
            // zero covers a clock that reads earlier than the recorded time, and the Int.MAX_VALUE
            // cap keeps the conversion to Int from overflowing.
            val minutes = ((System.currentTimeMillis() - snapshot.lastStatusTimeMillis) / 60000L)
                .coerceIn(0L, Int.MAX_VALUE.toLong())
                .toInt()
            // A lastStatus of 0 or 3 shares the unplugged text and 2 uses the connected text. Any
            // other value falls back to the generic change text.
            val sinceRes = when (snapshot.lastStatus) {
                0, 3 -> R.string.current_since_unplugged
                2 -> R.string.current_since_connected
                else -> R.string.current_since_change
            }
            // The text receives the previous percent, the current level and the elapsed minutes,
            // formatted in the chosen long-duration style.
            Text(
                text = stringResource(
                    sinceRes,
                    snapshot.lastPercent,
                    snapshot.levelPercent,
                    DurationFormatter.formatShort(resources, minutes, preferences.longDurationFormat),
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // The grid uses one column when expanded and two otherwise. Clicking an item stores that
        // metric's measurement route as the selected detail.
        MetricGrid(
            items = model.metrics.mapIndexed { index, metric ->
                // Icons follow the metric order; the power icon is only there when a power value exists.
                metric.display.copy(
                    icon = listOfNotNull(
                        R.drawable.ui_temp,
                        R.drawable.ui_voltage,
                        R.drawable.ui_current,
                        if (model.powerWatts != null) R.drawable.ui_bolt else null,
                        R.drawable.ui_heart,
                    )[index],
                )
            },
            modifier = Modifier.fillMaxWidth(),
            columns = if (expanded) 1 else 2,
            onItemClick = { selectedDetail = model.metrics[it].measurement.route },
            dense = compactMetrics,
        )
    }
}
