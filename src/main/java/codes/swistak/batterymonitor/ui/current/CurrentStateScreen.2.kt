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

import android.os.BatteryManager
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.common.DisplayStrings
import codes.swistak.batterymonitor.common.DurationFormatter
import codes.swistak.batterymonitor.common.operatingStatusLabel
import codes.swistak.batterymonitor.logs.HistoryChartModel
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.monitoring.BatteryCurrent
import codes.swistak.batterymonitor.monitoring.oldestMeasurementTime
import codes.swistak.batterymonitor.ui.components.applicationDialogsAllowed
import codes.swistak.batterymonitor.ui.components.historyValue
import codes.swistak.batterymonitor.ui.components.MetricDisplay
import java.text.NumberFormat

/**
 * Nothing here is cached across recompositions except the sheet route. The default onD forwards to
 * onB with CURRENT, so callers that pass only onB still get a working handler.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CurrentStateScreen(
    model: CurrentStateModel,
    preferences: CurrentPreferences,
    reading: CurrentReading?,
    onOpenA: () -> Unit,
    onB: (CurrentMeasurement) -> Unit,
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
) {
    val configuration = LocalConfiguration.current
    val resources = LocalResources.current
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
            if (snapshot == null) unavailable
            else DisplayStrings.formatTemp(snapshot.temperatureTenthsCelsius, preferences.fahrenheit) ?: unavailable,
        ),
        if (preferences.fahrenheit) "°F" else "°C",
        source(snapshot, reading, notAvailable, CurrentMeasurement.TEMPERATURE),
        measurementTime(snapshot, "temperature"),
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
        if (snapshot?.voltageMillivolts == null) unavailable else null,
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
        currentStateContent(onD, onF, onG, model, sampleTimeLabel, staleLike, showExtras, statusLine, snapshot, pluggedLabel, remainingChargeLabel, detailSheetState, predictedTime, predictedTargetTime, predictionMethodLabel, onOpenA, resources, preferences, visibleDetails, powerW, chartModel, onB, onC, this)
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
            predictionSheetContent(predictionMethodLabel, prediction, sampleTimeLabel, this)
        }
    }
}
