/*
 * Shows the battery monitor's current-state screen. `CurrentStateRoute` collects two `StateFlow`s
 * as Compose state and builds `CurrentPreferences` from `SharedPreferences`. It then hands
 * everything to `CurrentStateScreen`, wiring the view model's refresh and primary action.
 * `CurrentStateScreen` builds a keyed `LazyColumn`: a status card always comes first, then
 * optional capability and monitor-action notices. After those it shows either the expanded hero
 * with a skeleton or the full collapsed list of sections. Back presses are taken over only while
 * the model is expanded, and an alert dialog is shown whenever the local `dialogMessage` is
 * non-null.
 */
package codes.swistak.batterymonitor.ui.current

import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.logs.HistoryChartModel
import codes.swistak.batterymonitor.monitoring.presentation.MonitoringSnapshot
import codes.swistak.batterymonitor.ui.components.ActionLabel
import codes.swistak.batterymonitor.ui.components.CapabilityNotice
import codes.swistak.batterymonitor.ui.navigation.SectionOwner
import kotlinx.coroutines.flow.StateFlow

@Composable
fun CurrentStateRoute(
    viewModel: CurrentStateViewModel,
    uiState: StateFlow<CurrentStateModel>,
    historyState: StateFlow<HistoryChartModel>,
    onOpenSection: (SectionOwner) -> Unit,
    onOpenNotificationSettings: () -> Unit,
    preferences: SharedPreferences,
    onOpenAppInfo: (String) -> Unit,
    onOpenAbout: () -> Unit,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    measurement: CurrentMeasurement,
    onToggleExpanded: () -> Unit,
) {
    // The context is read during composition so that the battery-optimization callback can pass
    // this app's own package name to `onOpenAppInfo`.
    val context = LocalContext.current
    // Every emission from either flow triggers a recomposition with the new value, so the screen
    // always draws the latest model and chart.
    val model by uiState.collectAsState()
    val historyChart by historyState.collectAsState()
    // Keyed on the `SharedPreferences` instance, so `CurrentPreferences.from` runs again only when
    // a different instance is passed, not on every recomposition.
    val currentPreferences = remember(preferences) { CurrentPreferences.from(preferences) }

    // `reading` and `powerOptimized` come from the same `model` value passed alongside them, so
    // all three describe one emission.
    CurrentStateScreen(
        model = model,
        preferences = currentPreferences,
        reading = model.reading,
        onRefresh = viewModel::refresh,
        onOpenSection = onOpenSection,
        onOpenNotificationSettings = onOpenNotificationSettings,
        modifier = modifier,
        onOpenBatteryOptimization = { onOpenAppInfo(context.packageName) },
        onPrimaryAction = viewModel::onPrimaryAction,
        powerOptimized = model.powerOptimized,
        onToggleExpanded = onToggleExpanded,
        onOpenAbout = onOpenAbout,
        historyChart = historyChart,
        measurement = measurement,
        onBack = onBack,
    )
}

@Composable
fun CurrentStateScreen(
    model: CurrentStateModel,
    preferences: CurrentPreferences,
    reading: CurrentReading,
    onRefresh: () -> Unit,
    onOpenSection: (SectionOwner) -> Unit,
    onOpenNotificationSettings: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenBatteryOptimization: () -> Unit,
    onPrimaryAction: () -> Unit,
    powerOptimized: Boolean,
    onToggleExpanded: () -> Unit,
    onOpenAbout: () -> Unit,
    historyChart: HistoryChartModel,
    measurement: CurrentMeasurement,
    onBack: () -> Unit,
) {
    // Local dialog state; `null` keeps the dialog hidden, and every dialog button clears it back
    // to `null`.
    var dialogMessage by remember { mutableStateOf<String?>(null) }
    val snapshot: MonitoringSnapshot? = model.snapshot
    val expanded = model.expanded
    val lastUpdateMillis = model.lastUpdateMillis
    val refreshing = model.refreshing
    // Resolved once per recomposition and reused as the title of the monitor-action notice.
    val primaryActionTitle = stringResource(model.primaryActionTitleRes)

    // While expanded, a back press calls `onBack` instead of leaving the screen; when collapsed,
    // the handler is disabled and normal back navigation applies.
    BackHandler(enabled = expanded, onBack = onBack)

    Surface(modifier = modifier.fillMaxSize()) {
        // The expanded pieces take a `LazyItemScope` receiver because the skeleton needs
        // `fillParentMaxWidth`, which exists only in that scope.
        val expandedHero: @Composable LazyItemScope.() -> Unit = {
            CurrentHeroCard(
                model = model,
                reading = reading,
                expanded = true,
                onToggleExpanded = onToggleExpanded,
            )
        }
        val expandedSkeleton: @Composable LazyItemScope.() -> Unit = {
            CurrentExpandedSkeleton(Modifier.fillParentMaxWidth())
        }
        // The collapsed hero is the same card with `expanded = false`, so tapping it toggles
        // through the same callback.
        val hero: @Composable () -> Unit = {
            CurrentHeroCard(
                model = model,
                reading = reading,
                expanded = false,
                onToggleExpanded = onToggleExpanded,
            )
        }
        val lowNotice: @Composable () -> Unit = {
            LowBatteryNotice(model)
        }
        val prediction: @Composable () -> Unit = {
            PredictionSection(model.prediction)
        }
        // `snapshot` is checked again inside the lambda because it is nullable where it is
        // captured, even though the item is added only under the stricter test further down.
        val sinceChange: @Composable () -> Unit = {
            if (snapshot != null) {
                SinceStatusChangeCard(snapshot)
            }
        }
        val measurementGrid: @Composable () -> Unit = {
            CurrentMeasurementsSection(
                measurement = measurement,
                onRefresh = onRefresh,
            )
        }
        // Both the chart card and the button below it open the `HISTORY` section; a point chosen
        // in the chart leads nowhere from here.
        val trendHistory: @Composable () -> Unit = {
            HistoryChartCard(
                model = historyChart,
                onOpen = { onOpenSection(SectionOwner.HISTORY) },
                onSelect = { _: Long -> },
            )
            TextButton(onClick = { onOpenSection(SectionOwner.HISTORY) }) {
                ActionLabel(
                    if (preferences.loggingEnabled) {
                        stringResource(R.string.nav_history)
                    } else {
                        stringResource(R.string.current_history_off)
                    },
                    R.drawable.ui_history,
                )
            }
        }
        val alarms: @Composable () -> Unit = {
            TextButton(onClick = { onOpenSection(SectionOwner.ALARMS) }) {
                Text(stringResource(R.string.nav_alarms))
            }
        }
        // The Diagnostics button is passed as the trailing content slot of `SystemUsageSection`.
        val systemUsage: @Composable () -> Unit = {
            SystemUsageSection(model = model, onAbout = onOpenAbout) {
                TextButton(onClick = { onOpenSection(SectionOwner.DIAGNOSTICS) }) {
                    Text(stringResource(R.string.nav_diagnostics))
                }
            }
        }

        // Each item has a stable key, so the list keeps per-item state when conditional items
        // appear or disappear between recompositions.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            item(key = "monitor_status") {
                MonitorStatusCard(
                    model = model,
                    lastUpdateMillis = lastUpdateMillis,
                    onPrimaryAction = onPrimaryAction,
                    refreshing = refreshing,
                )
            }

            // With both flags set, the title is the combined attention string, both body lines
            // appear joined by a newline, and both settings buttons are shown. With only one flag
            // set, its own title, one body line and one button appear.
            if (model.notificationsDisabled || powerOptimized) {
                item(key = "monitor_capabilities") {
                    CapabilityNotice(
                        title = stringResource(
                            when {
                                model.notificationsDisabled && powerOptimized -> {
                                    R.string.current_monitor_attention
                                }

                                model.notificationsDisabled -> {
                                    R.string.current_notifications_off
                                }

                                else -> {
                                    R.string.current_power_optimized
                                }
                            },
                        ),
                        body = listOfNotNull(
                            stringResource(R.string.current_notifications_off_body).takeIf {
                                model.notificationsDisabled
                            },
                            stringResource(R.string.current_power_optimized_body).takeIf {
                                powerOptimized
                            },
                        ).joinToString("\n"),
                    )
                    if (model.notificationsDisabled) {
                        TextButton(onClick = onOpenNotificationSettings) {
                            Text(stringResource(R.string.current_open_notifications))
                        }
                    }
                    if (powerOptimized) {
                        TextButton(onClick = onOpenBatteryOptimization) {
                            Text(stringResource(R.string.current_open_power_settings))
                        }
                    }
                }
            }

            // A stale or disabled monitor gets a notice whose button runs the same primary action
            // as the status card.
            if (
                model.condition == CurrentCondition.STALE ||
                model.condition == CurrentCondition.DISABLED
            ) {
                item(key = "monitor_action") {
                    CapabilityNotice(
                        title = primaryActionTitle,
                        body = stringResource(R.string.current_monitor_action),
                    )
                    TextButton(onClick = onPrimaryAction) {
                        Text(stringResource(R.string.current_open_monitor))
                    }
                }
            }

            // Expanding replaces every collapsed section with one item, so the hero and skeleton
            // share a single list entry and key.
            if (expanded) {
                item(key = "expanded_content") {
                    expandedHero()
                    expandedSkeleton()
                }
            } else {
                item(key = "hero") { hero() }
                // The low-battery notice appears only for the `LOW` condition; other conditions go
                // straight from the hero to the prediction.
                if (model.condition == CurrentCondition.LOW) {
                    item(key = "low_notice") { lowNotice() }
                }
                item(key = "prediction") { prediction() }
                // Only when a status change with a valid percentage has been recorded
                if (snapshot != null && snapshot.lastStatusTimeMillis > 0L && snapshot.lastPercent >= 0) {
                    // For example, a snapshot with `lastStatusTimeMillis` of 0 or `lastPercent` of
                    // -1 shows no card.
                    item(key = "since_change") { sinceChange() }
                }
                item(key = "measurements_heading") { SectionHeading(stringResource(R.string.current_readings_heading)) }
                item(key = "measurement_grid") { measurementGrid() }
                item(key = "trend_history") { trendHistory() }
                item(key = "alarms") { alarms() }
                item(key = "system_usage") { systemUsage() }
            }
        }
    }

    // Copied to a local `val` because a delegated `var` cannot be smart-cast to a non-null
    // `String`.
    val message = dialogMessage
    if (message != null) {
        // Tapping outside the dialog or pressing OK only clears the message, while the confirm
        // button clears it before opening `DIAGNOSTICS`, so the dialog does not reappear when the
        // user comes back.
        AlertDialog(
            onDismissRequest = { dialogMessage = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        dialogMessage = null
                        onOpenSection(SectionOwner.DIAGNOSTICS)
                    },
                ) {
                    Text(stringResource(R.string.nav_diagnostics))
                }
            },
            dismissButton = {
                TextButton(onClick = { dialogMessage = null }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            text = { Text(message) },
        )
    }
}
