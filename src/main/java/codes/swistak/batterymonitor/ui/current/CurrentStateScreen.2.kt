/*
 * Turns a battery state model, display preferences and an optional live current reading into the
 * labels for the current-state screen. It then draws them through currentStateContent, and shows a
 * bottom sheet for one metric or for the prediction. The labels are built fresh on every
 * recomposition: status line, plug label, predicted time and target, and one MetricDetail per
 * measurement. The only state this function owns is the saveable route of the open sheet. That
 * same state object is handed to the content and sheet composables, so any of them can open or
 * close a sheet by writing a route string or null.
 */
package codes.swistak.batterymonitor.ui.current

import android.content.res.Resources
import android.os.BatteryManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.preference.PreferenceManager
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.common.DisplayStrings
import codes.swistak.batterymonitor.common.DurationFormatter
import codes.swistak.batterymonitor.common.operatingStatusLabel
import codes.swistak.batterymonitor.logs.HistoryChartModel
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.monitoring.BatteryCurrent
import codes.swistak.batterymonitor.monitoring.BatteryMeasurementTimeKt.oldestMeasurementTime
import codes.swistak.batterymonitor.monitoring.presentation.MonitoringSnapshot
import codes.swistak.batterymonitor.ui.components.ActionLabel
import codes.swistak.batterymonitor.ui.components.CapabilityNotice
import codes.swistak.batterymonitor.ui.components.MetricDisplay
import codes.swistak.batterymonitor.ui.components.MetricGrid
import codes.swistak.batterymonitor.ui.components.applicationDialogsAllowed
import codes.swistak.batterymonitor.ui.components.historyValue
import codes.swistak.batterymonitor.ui.theme.BatterySpacing
import java.text.NumberFormat

/**
 * Nothing here is cached across recompositions except the sheet route. The default onD forwards to
 * onB with CURRENT, so callers that pass only onB still get a working handler.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CurrentStateScreen(
    model: CurrentStateModel,
    preferences: CurrentPreferences,
    reading: CurrentReading?,
    onOpenA: () -> Unit,
    onB: (CurrentMeasurement?) -> Unit,
    onC: () -> Unit,
    modifier: Modifier = Modifier,
    onD: () -> Unit = { onB(CurrentMeasurement.CURRENT) },
    onE: () -> Unit = {},
    showExtras: Boolean = false,
    onF: () -> Unit = {},
    onG: () -> Unit = {},
    chartModel: HistoryChartModel? = null,
    requestedMeasurement: CurrentMeasurement? = null,
    onMeasurementHandled: () -> Unit = {},
    onOpenHistory: () -> Unit = {},
    onMonitoringChange: (Boolean) -> Unit = {},
) {
    val configuration = LocalConfiguration.current
    val resources = LocalResources.current
    // The health and plug labels below come from DisplayStrings' registered resources.
    DisplayStrings.setResources(resources)
    val snapshot = model.snapshot
    val prediction = model.prediction

    // STALE and DISABLED share the stale handling below: the predicted time becomes a dash, and
    // the target label skips its "until target" and empty forms.
    val staleLike = model.condition == CurrentCondition.STALE ||
        model.condition == CurrentCondition.DISABLED
    // Null when there is no snapshot, so the branches below that use it each fall back to a fixed
    // string resource.
    val statusLabel = snapshot?.status?.let { operatingStatusLabel(it) }

    // The when is exhaustive over CurrentCondition, so a new constant needs a branch here. The
    // target branches fall back to 100 and 0 when the snapshot carries no configured prediction.
    val statusLine = when (model.condition) {
        CurrentCondition.WAITING -> stringResource(R.string.current_waiting)
        CurrentCondition.DISABLED -> stringResource(R.string.current_monitor_disabled)
        CurrentCondition.STALE -> stringResource(R.string.current_stale)
        CurrentCondition.INSUFFICIENT -> stringResource(statusLabel ?: R.string.current_waiting)
        CurrentCondition.PAUSED -> stringResource(R.string.current_paused)
        CurrentCondition.FULL -> stringResource(statusLabel ?: R.string.status_unknown)
        CurrentCondition.TARGET_REACHED ->
            stringResource(R.string.current_target_reached, snapshot?.configuredPrediction?.targetPercent ?: 100)
        CurrentCondition.BELOW_TARGET ->
            stringResource(R.string.current_below_target, snapshot?.configuredPrediction?.targetPercent ?: 0)
        CurrentCondition.LOW -> stringResource(statusLabel ?: R.string.current_low)
        CurrentCondition.DISCHARGING -> stringResource(statusLabel ?: R.string.status_unknown)
        CurrentCondition.CHARGING -> stringResource(statusLabel ?: R.string.status_unknown)
        CurrentCondition.UNKNOWN -> stringResource(statusLabel ?: R.string.status_unknown)
    }

    // A plugged value of 0 means no plug label. Any other value indexes pluggeds, and getOrNull
    // yields null when it is out of range. The trim strips spaces and parentheses from both ends,
    // so " (x) " becomes "x".
    val pluggedLabel = snapshot?.let { current ->
        if (current.plugged != 0) {
            DisplayStrings.pluggeds.getOrNull(current.plugged)?.trim(' ', '(', ')')
        } else {
            null
        }
    }

    val showRemainingCharge = preferences.showRemainingCharge

    val remainingCharge = snapshot?.remainingChargeMicroampHours
    // An empty string, not null, stands for "hidden", both when the preference is off and when the
    // snapshot has no charge value.
    val remainingChargeLabel = if (showRemainingCharge && remainingCharge != null) {
        stringResource(
            R.string.current_remaining_charge,
            DisplayStrings.formatChargeCompact(remainingCharge),
        )
    } else {
        ""
    }

    // Needs both FULL status and a level of at least 100. FULL at 99% is not fully charged and
    // reaches the paused branch below instead.
    val fullyCharged = snapshot != null && snapshot.status == BatteryManager.BATTERY_STATUS_FULL && snapshot.levelPercent >= 100
    val predictedTime = if (snapshot == null || staleLike) {
        "—"
    } else {
        // The first matching branch wins. With direction 1, target 80 and level 75, a reached
        // target still shows the below-target text; the generic reached text comes only after
        // that.
        when {
            fullyCharged -> stringResource(R.string.status_fully_charged)
            prediction != null && prediction.targetReached &&
                prediction.direction == 1 &&
                snapshot.levelPercent < prediction.targetPercent ->
                stringResource(R.string.current_below_target, prediction.targetPercent)
            prediction != null && prediction.targetReached ->
                stringResource(R.string.current_target_reached, prediction.targetPercent)
            snapshot.status == BatteryManager.BATTERY_STATUS_NOT_CHARGING ||
                snapshot.status == BatteryManager.BATTERY_STATUS_FULL ->
                stringResource(R.string.current_paused)
            prediction != null && prediction.direction != 0 -> {
                // All parts are folded into minutes. For example, 1 day, 2 hours and 5 minutes
                // gives 1440 + 120 + 5 = 1565, which is formatted and prefixed with "≈".
                val minutes = prediction.days * 24 * 60 +
                    prediction.hours * 60 +
                    prediction.minutes
                "≈" + DurationFormatter.formatShort(
                    resources,
                    minutes,
                    preferences.longDurationFormat,
                )
            }
            else ->
                stringResource(R.string.current_no_prediction)
        }
    }

    val predictedTargetPercent = model.targetPercent
    // A null target gives an empty label. A reached target on a live, not fully charged battery
    // also gives an empty label. A live prediction with a direction shows the "until target" text,
    // and every other case shows the plain target text.
    val predictedTargetTime = predictedTargetPercent?.let {
        val targetPercent = it.toInt()
        when {
            prediction != null && prediction.targetReached && !staleLike && !fullyCharged -> ""
            prediction != null && prediction.direction != 0 && !staleLike ->
                stringResource(R.string.activity_until_target, targetPercent)
            else ->
                stringResource(R.string.current_prediction_target, targetPercent)
        }
    } ?: ""

    // Only the strings "-1", "-2" and "-3" pick specific predictors; any other stored value,
    // including an empty one, gets the sensitive label.
    val predictionMethodLabel = when (preferences.predictionMethod) {
        "-1" -> stringResource(R.string.predictor_since_status_change)
        "-2" -> stringResource(R.string.predictor_long_term_ave)
        "-3" -> stringResource(R.string.predictor_conservative)
        else -> stringResource(R.string.predictor_sensitive)
    }

    // A non-positive observation time counts as absent.
    val sampleTimeLabel =
        snapshot?.observedAtMillis?.takeIf { it > 0 }

    val voltageTimeLabel =
        snapshot?.fieldMeasurementTimes?.get("voltage")

    val instantTimeLabel =
        reading?.acquiredAt

    // Power is derived from voltage and current, so its time comes from oldestMeasurementTime
    // applied to both sources.
    val powerTimeLabel = oldestMeasurementTime(
        voltageTimeLabel,
        instantTimeLabel,
    )

    val notAvailable = stringResource(R.string.diag_value_not_available)

    val unavailable = stringResource(R.string.current_unavailable)

    // Either input may be null. A null result removes the power row from the visible list and
    // shows the unavailable text in the power sheet.
    val powerW = BatteryCurrent.powerWatts(
        snapshot?.voltageMillivolts,
        reading?.milliAmps,
    )
    // MetricDetail arguments are measurement, display, unit, source, time and an optional
    // explanation. A null result from formatTemp also shows the unavailable text.
    val temperatureDetail = MetricDetail(
        CurrentMeasurement.TEMPERATURE,
        MetricDisplay(
            stringResource(R.string.current_temperature),
            // A temperature the broadcast did not report has no source, rather than showing 0.
            if (snapshot?.fieldSources?.get("temperature") == null) unavailable
            else DisplayStrings.formatTemp(snapshot.temperatureTenthsCelsius, preferences.fahrenheit) ?: unavailable,
        ),
        if (preferences.fahrenheit) "°F" else "°C",
        source(snapshot, reading, notAvailable, CurrentMeasurement.TEMPERATURE),
        measurementTime(snapshot, "temperature"),
        if (snapshot?.fieldSources?.get("temperature") == null) stringResource(R.string.current_temperature_unavailable) else null,
    )

    val voltageDetail = MetricDetail(
        CurrentMeasurement.VOLTAGE,
        MetricDisplay(
            stringResource(R.string.current_voltage),
            snapshot?.voltageMillivolts?.let {
                DisplayStrings.formatVoltage(it) ?: unavailable
            } ?: unavailable,
        ),
        "V",
        source(snapshot, reading, notAvailable, CurrentMeasurement.VOLTAGE),
        measurementTime(snapshot, "voltage"),
        if (snapshot?.voltageMillivolts == null) stringResource(R.string.current_voltage_unavailable) else null,
    )

    // A positive current gets an explicit "+", and zero gets no sign. The non-breaking space keeps
    // the number and "mA" together. The time comes from the reading, not from the snapshot.
    val currentDetail = MetricDetail(
        CurrentMeasurement.CURRENT,
        MetricDisplay(
            stringResource(R.string.pref_cat_battery_current_main),
            reading?.milliAmps?.let {
                val sign = if (it > 0.0) "+" else ""
                sign + configuration.locales[0].let { locale ->
                    BatteryCurrent.formatMilliAmps(it, locale)
                } + "\u00a0mA"
            } ?: unavailable,
        ),
        "mA",
        source(snapshot, reading, notAvailable, CurrentMeasurement.CURRENT),
        reading?.observedAtMillis,
        if (reading?.milliAmps == null) stringResource(R.string.current_current_unavailable) else null,
    )

    val powerDetail = MetricDetail(
        CurrentMeasurement.POWER,
        MetricDisplay(
            stringResource(R.string.battery_power),
            powerW?.let {
                // Formatted with the first configured locale, the same one the current value uses.
                historyValue(it, HistoryMetric.POWER, false, configuration.locales[0])
            } ?: unavailable,
        ),
        "W",
        source(snapshot, reading, notAvailable, CurrentMeasurement.POWER),
        powerTimeLabel?.wallMillis,
        stringResource(R.string.battery_power_explanation),
    )

    val healthDetail = MetricDetail(
        CurrentMeasurement.ANDROID_HEALTH,
        MetricDisplay(
            stringResource(R.string.current_android_health),
            snapshot?.health?.let { DisplayStrings.healths.getOrNull(it) } ?: unavailable,
        ),
        null,
        source(snapshot, reading, notAvailable, CurrentMeasurement.ANDROID_HEALTH),
        measurementTime(snapshot, "health"),
        stringResource(R.string.current_health_explanation),
    )

    val details = listOf(
        temperatureDetail,
        voltageDetail,
        currentDetail,
        powerDetail,
        healthDetail,
    )
    // The on-screen list hides power when it can't be computed; the sheet lookup keeps every detail.
    val visibleDetails = details.filterNot { it.measurement == CurrentMeasurement.POWER && powerW == null }
    // LEVEL and REMAINING_CHARGE exist only in the sheet lookup and never appear in
    // visibleDetails. A level outside 0..100 shows the unavailable text. The percent formatter
    // expects a fraction, so 57 becomes 0.57 and prints as 57% in an English locale.
    val detailsWithLevel = details + MetricDetail(
        CurrentMeasurement.LEVEL,
        MetricDisplay(
            stringResource(R.string.history_battery_level),
            snapshot?.levelPercent?.takeIf { it in 0..100 }?.let {
                NumberFormat.getPercentInstance(configuration.locales[0]).format(it / 100.0)
            } ?: unavailable,
        ),
        "%",
        source(snapshot, reading, notAvailable, CurrentMeasurement.LEVEL),
        measurementTime(snapshot, "level"),
    )
    val allDetails = detailsWithLevel + MetricDetail(
        CurrentMeasurement.REMAINING_CHARGE,
        MetricDisplay(
            stringResource(R.string.remaining_charge),
            snapshot?.remainingChargeMicroampHours?.let {
                stringResource(R.string.remaining_charge_value, DisplayStrings.formatChargeCompact(it))
            } ?: unavailable,
        ),
        "mAh",
        source(snapshot, reading, notAvailable, CurrentMeasurement.REMAINING_CHARGE),
        measurementTime(snapshot, "charge_counter"),
        if (snapshot?.remainingChargeMicroampHours == null)
            stringResource(R.string.remaining_charge_unavailable)
        else null,
    )

    val applicationDialogsAllowed = applicationDialogsAllowed()

    // Holds the route of the open sheet, or null. Because it is saveable, an open sheet survives a
    // configuration change. The route "prediction" is not a measurement route and is handled by
    // the second sheet below.
    val detailSheetState = rememberSaveable { mutableStateOf<String?>(null) }
    var detailSheet by detailSheetState

    // Opens the detail sheet for an externally requested measurement.
    LaunchedEffect(requestedMeasurement) {
        if (requestedMeasurement != null) {
            detailSheet = requestedMeasurement.route
            onMeasurementHandled()
        }
    }

    // The BoxWithConstraints scope is passed as the last argument, so the content can read the
    // available size.
    BoxWithConstraints(modifier) {
        currentStateContent(onD, onF, onG, model, sampleTimeLabel, staleLike, showExtras, statusLine, snapshot, pluggedLabel, remainingChargeLabel, detailSheetState, predictedTime, predictedTargetTime, predictionMethodLabel, onOpenA, resources, preferences, visibleDetails, powerW, chartModel, onB, onC, this, onE, onOpenHistory, onMonitoringChange)
    }

    // Copied to a local val so the null check smart-casts. A route with no matching detail, such
    // as "prediction", shows nothing here. When dialogs are not allowed, no sheet is shown, but
    // the route stays set.
    val selectedDetail = detailSheet
    if (applicationDialogsAllowed && selectedDetail != null) {
        allDetails.firstOrNull { it.measurement.route == selectedDetail }?.let { detail ->
            ModalBottomSheet(
                onDismissRequest = { detailSheet = null },
            ) { detailContent(detail, staleLike, onE, detailSheetState, onB, this) }
        }
    }

    // Dismissing either sheet clears the shared route, which closes whichever sheet was open.
    if (applicationDialogsAllowed &&
        detailSheet == "prediction"
    ) {
        ModalBottomSheet(onDismissRequest = { detailSheet = null }) {
            predictionDetailsContent(predictionMethodLabel, prediction, sampleTimeLabel, this)
        }
    }
}

/**
 * The section's content as one list: the monitor status line (a tap refreshes), the notices about
 * what limits the monitor, the battery card with the low-battery bar and the prediction, the
 * measurements with the reasons for missing ones, the 24 h level chart and the actions. From 800 dp
 * (scaled by the font size) the chart and the measurements move beside the battery card.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun currentStateContent(
    onRequestPermission: () -> Unit,
    onOpenBatteryOptimization: () -> Unit,
    onOpenBatteryUsage: () -> Unit,
    model: CurrentStateModel,
    sampleTimeMillis: Long?,
    stale: Boolean,
    powerOptimized: Boolean,
    statusLine: String,
    snapshot: MonitoringSnapshot?,
    pluggedLabel: String?,
    remainingChargeLabel: String,
    detailSheetState: MutableState<String?>,
    predictedTime: String,
    predictedTargetTime: String,
    predictionMethodLabel: String,
    onToggleFullRange: () -> Unit,
    resources: Resources,
    preferences: CurrentPreferences,
    details: List<MetricDetail>,
    @Suppress("UNUSED_PARAMETER") powerWatts: Double?,
    chartModel: HistoryChartModel?,
    onOpenMonitor: (CurrentMeasurement?) -> Unit,
    onSettings: () -> Unit,
    constraints: BoxWithConstraintsScope,
    onRefresh: () -> Unit,
    onOpenHistory: () -> Unit,
    onMonitoringChange: (Boolean) -> Unit,
) {
    val wide = constraints.maxWidth >= 800.dp * LocalDensity.current.fontScale
    val compact = constraints.maxWidth < 360.dp || LocalDensity.current.fontScale >= 1.6f
    val unavailable = resources.getString(R.string.current_unavailable)
    val hideCapacity = remember(preferences.showRemainingCharge) { mutableStateOf(!preferences.showRemainingCharge) }
    // The info button of the prediction shows how the estimate is made.
    val expanded = remember { mutableStateOf(false) }
    val level = snapshot?.levelPercent?.takeIf { it in 0..100 }?.let { "$it%" } ?: unavailable
    // Off, stopped or not started yet: the action starts the monitor, otherwise it stops it.
    val monitorOff = stale || model.condition == CurrentCondition.WAITING

    val batteryCard: @Composable () -> Unit = {
        CurrentStateCard(
            model,
            stale,
            hideCapacity,
            level,
            listOfNotNull(statusLine, pluggedLabel?.takeIf { it.isNotBlank() }).joinToString(" · "),
            remainingChargeLabel,
        ) { detailSheetState.value = CurrentMeasurement.LEVEL.route }
    }
    val lowBar: @Composable () -> Unit = {
        Text(
            stringResource(R.string.current_low),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.titleSmall,
        )
    }
    val prediction: @Composable () -> Unit = {
        OutlinedCard(
            onClick = { detailSheetState.value = "prediction" },
            modifier = Modifier.fillMaxWidth(),
        ) {
            currentStateSummary(
                wide,
                expanded,
                predictedTime,
                predictedTargetTime,
                if (expanded.value) {
                    stringResource(R.string.current_prediction_method, predictionMethodLabel)
                } else {
                    ""
                },
                model,
                onToggleFullRange,
                this,
            )
        }
    }
    val measurements: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(BatterySpacing.sm)) {
            Text(stringResource(R.string.current_measurements), style = MaterialTheme.typography.titleMedium)
            MetricGrid(
                items = details.map { detail ->
                    detail.display.copy(
                        icon = when (detail.measurement) {
                            CurrentMeasurement.TEMPERATURE -> R.drawable.ui_temp
                            CurrentMeasurement.VOLTAGE -> R.drawable.ui_voltage
                            CurrentMeasurement.CURRENT -> R.drawable.ui_current
                            CurrentMeasurement.POWER -> R.drawable.ui_bolt
                            else -> R.drawable.ui_heart
                        },
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                columns = if (compact) 1 else 2,
                onItemClick = { detailSheetState.value = details[it].measurement.route },
                dense = compact,
            )
            // A value the device does not report says why instead of showing a number; before the
            // monitor's first reading nothing is known to be missing yet.
            details.filter { snapshot != null && it.display.value == unavailable && it.missingReason != null }.forEach {
                Text(
                    "${it.display.label}: ${it.missingReason}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    // "Enable history" leads to the settings, where recording is turned on; otherwise the history.
    val history: @Composable () -> Unit = {
        HistorySection(chartModel, preferences, stale) { fallback ->
            if (fallback && !preferences.loggingEnabled) onSettings() else onOpenHistory()
        }
    }
    val actions: @Composable () -> Unit = {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(BatterySpacing.sm)) {
            TextButton(onClick = onRefresh) {
                ActionLabel(stringResource(R.string.diag_action_refresh), R.drawable.ui_refresh)
            }
            TextButton(onClick = { onMonitoringChange(monitorOff) }) {
                ActionLabel(
                    stringResource(if (monitorOff) R.string.diag_start_monitor else R.string.diag_stop_monitor),
                    if (monitorOff) R.drawable.ui_plug else R.drawable.ui_stop,
                )
            }
            TextButton(onClick = onOpenBatteryUsage) {
                ActionLabel(stringResource(R.string.current_battery_usage), R.drawable.ui_battery)
            }
            TextButton(onClick = onSettings) {
                ActionLabel(stringResource(R.string.nav_settings), R.drawable.ui_settings)
            }
        }
    }

    LazyColumn(
        contentPadding = PaddingValues(
            horizontal = if (wide) BatterySpacing.xl else BatterySpacing.content,
            vertical = BatterySpacing.content,
        ),
        verticalArrangement = Arrangement.spacedBy(BatterySpacing.normal),
        modifier = Modifier.fillMaxSize(),
    ) {
        item(key = "condition") { CurrentConditionItem(model, sampleTimeMillis, onRefresh, stale) }
        if (model.notificationsDisabled || powerOptimized) {
            item(key = "capabilities") {
                Column(verticalArrangement = Arrangement.spacedBy(BatterySpacing.xs)) {
                    CapabilityNotice(
                        title = stringResource(
                            when {
                                model.notificationsDisabled && powerOptimized -> R.string.current_monitor_attention
                                model.notificationsDisabled -> R.string.current_notifications_off
                                else -> R.string.current_power_optimized
                            },
                        ),
                        body = listOfNotNull(
                            stringResource(R.string.current_notifications_off_body).takeIf { model.notificationsDisabled },
                            stringResource(R.string.current_power_optimized_body).takeIf { powerOptimized },
                        ).joinToString("\n"),
                    )
                    if (model.notificationsDisabled) {
                        TextButton(onClick = onRequestPermission) { Text(stringResource(R.string.current_open_notifications)) }
                    }
                    if (powerOptimized) {
                        TextButton(onClick = onOpenBatteryOptimization) { Text(stringResource(R.string.current_open_power_settings)) }
                    }
                }
            }
        }
        // A stopped or silent monitor leaves the values as they were last read.
        if (stale) {
            item(key = "monitor") {
                Column(verticalArrangement = Arrangement.spacedBy(BatterySpacing.xs)) {
                    CapabilityNotice(title = statusLine, body = stringResource(R.string.current_monitor_action))
                    Row(horizontalArrangement = Arrangement.spacedBy(BatterySpacing.sm)) {
                        Button(onClick = { onMonitoringChange(true) }) { Text(stringResource(R.string.diag_start_monitor)) }
                        TextButton(onClick = { onOpenMonitor(null) }) {
                            Text(stringResource(R.string.current_open_monitor))
                        }
                    }
                }
            }
        }
        if (wide) {
            item(key = "columns") {
                chartRowItem(
                    { modifier ->
                        cardContentColumn(BatterySpacing.normal, model, false, modifier, batteryCard, lowBar, prediction) {}
                    },
                    { modifier ->
                        outlinedCardSection(BatterySpacing.normal, false, modifier, { onOpenHistory() }, history, measurements, {}, {})
                    },
                )
            }
        } else {
            item(key = "battery") {
                cardContentColumn(BatterySpacing.normal, model, false, Modifier.fillMaxWidth(), batteryCard, lowBar, prediction, history)
            }
            item(key = "measurements") { measurements() }
        }
        item(key = "actions") { actions() }
    }
}

/**
 * One measurement's sheet. A value the device does not report offers the monitor operations, where
 * privileged access can supply it; going there closes the sheet. The capacity switch stores the
 * show_remaining_charge setting, which the route reads back.
 */
@Composable
private fun detailContent(
    detail: MetricDetail,
    stale: Boolean,
    onMeasureCurrent: () -> Unit,
    sheetState: MutableState<String?>,
    onOpenMonitor: (CurrentMeasurement?) -> Unit,
    columnScope: ColumnScope,
) {
    val settings = PreferenceManager.getDefaultSharedPreferences(LocalContext.current)
    val hideCapacity = remember { mutableStateOf(!settings.getBoolean("show_remaining_charge", true)) }
    with(columnScope) {
        MetricDetailContent(detail, stale, onMeasureCurrent, hideCapacity) { hide ->
            hideCapacity.value = hide
            settings.edit().putBoolean("show_remaining_charge", !hide).apply()
        }
        if (detail.observedAtMillis == null && detail.missingReason != null) {
            TextButton(
                onClick = {
                    sheetState.value = null
                    onOpenMonitor(detail.measurement)
                },
                modifier = Modifier.padding(horizontal = BatterySpacing.content),
            ) { Text(stringResource(R.string.current_open_monitor)) }
        }
    }
}

/** The label of where [measurement]'s value came from, or [fallback] when nothing says. */
private fun source(
    snapshot: MonitoringSnapshot?,
    reading: CurrentReading?,
    fallback: String,
    measurement: CurrentMeasurement,
): String = CurrentStateModelKt.currentMeasurementSource(measurement, snapshot, reading?.source) ?: fallback

/** When the snapshot's [field] was measured, as wall-clock milliseconds. */
private fun measurementTime(snapshot: MonitoringSnapshot?, field: String): Long? =
    snapshot?.fieldMeasurementTimes?.get(field)?.wallMillis
