/*
 * The predictor card's rows: the long-term rates the predictor stored (with when they were read)
 * and, while the monitor runs, its recent state. Rates are milliseconds per percentage point and
 * are shown as a duration per point; a rate that is not a finite positive number shows as not
 * available.
 */
package codes.swistak.batterymonitor.ui.diagnostics

import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.common.operatingStatusLabel
import codes.swistak.batterymonitor.diagnostics.DiagnosticsDurationFormatter
import codes.swistak.batterymonitor.monitoring.PredictorRecentState
import codes.swistak.batterymonitor.monitoring.PredictorStoredState
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Each pair is a label and its value in display order. Both sides are already resolved through the
 * strings lookup, so the projection holds only finished text and no resource ids.
 */
internal data class PredictorDiagnosticsProjection(
    val rows: List<Pair<String, String>>,
) {
    /**
     * False only when both the stored and the recent state were null. Only those two blocks add
     * rows, and the read-at row needs rows to exist already.
     */
    val hasData: Boolean get() = rows.isNotEmpty()
}

internal fun preparePredictorDiagnostics(
    storedPredictor: PredictorStoredState?,
    recentPredictorState: PredictorRecentState?,
    now: Long,
    locale: Locale,
    strings: (Int) -> String,
    storedPredictorTime: Long,
): PredictorDiagnosticsProjection {
    // Resolved once and reused by every rate that fails the check in rate.
    val notAvailable = strings(R.string.diag_value_not_available)
    fun duration(millis: Long) = DiagnosticsDurationFormatter.format(locale, millis, strings)
    // NaN, either infinity, zero and negative rates all give the not-available text. For example,
    // 90000.0 becomes duration(90000) inside the per-point pattern, while 0.0 becomes
    // notAvailable. toLong drops any fractional milliseconds before formatting.
    fun rate(msPerPoint: Double): String =
        if (msPerPoint.isFinite() && msPerPoint > 0.0) {
            String.format(locale, strings(R.string.diag_predictor_per_point), duration(msPerPoint.toLong()))
        } else {
            notAvailable
        }
    val rows = mutableListOf<Pair<String, String>>()
    // Five rows. The saved time comes from the separate storedPredictorTime argument, not from the
    // stored state itself.
    storedPredictor?.let { stored ->
        rows += strings(R.string.diag_predictor_charging_rate) to rate(stored.chargingMsPerPoint)
        rows += strings(R.string.diag_predictor_charging_points) to stored.chargingPoints.toString()
        rows += strings(R.string.diag_predictor_discharging_rate) to rate(stored.dischargingMsPerPoint)
        rows += strings(R.string.diag_predictor_discharging_points) to stored.dischargingPoints.toString()
        rows += strings(R.string.diag_predictor_saved) to
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, locale).format(Date(storedPredictorTime))
    }
    // Type codes -1, -2 and -3 name specific predictors. Every other value, including zero and any
    // positive code, is shown as the sensitive predictor.
    recentPredictorState?.let { recent ->
        rows += strings(R.string.pref_prediction_type) to strings(
            when (recent.predictionType) {
                -1 -> R.string.predictor_since_status_change
                -2 -> R.string.predictor_long_term_ave
                -3 -> R.string.predictor_conservative
                else -> R.string.predictor_sensitive
            },
        )
        // When operatingStatusLabel gives null for a status, the unknown text is shown instead.
        rows += strings(R.string.diag_field_status) to strings(operatingStatusLabel(recent.chargingStatus) ?: R.string.status_unknown)
        rows += strings(R.string.diag_predictor_effective_rate) to rate(recent.effectiveMsPerPoint)
        rows += strings(R.string.diag_predictor_five_minute_rate) to rate(recent.fiveMinuteMsPerPoint)
        rows += strings(R.string.diag_predictor_five_point_rate) to rate(recent.fivePointMsPerPoint)
        rows += strings(R.string.diag_predictor_session_rate) to rate(recent.sessionMsPerPoint)
        rows += strings(R.string.predictor_long_term_ave) to rate(recent.longTermMsPerPoint)
        rows += strings(R.string.diag_predictor_observed_points) to recent.observedPoints.toString()
        rows += strings(R.string.diag_predictor_observation) to duration(recent.observationDurationMillis)
        rows += strings(R.string.diag_predictor_current_level) to duration(recent.currentLevelDurationMillis)
        rows += strings(R.string.diag_predictor_partial) to strings(if (recent.usesPartial) R.string.yes else R.string.diag_no)
    }
    // The read-at row is always last. It is added only when some row exists and now is positive,
    // so a caller passing zero leaves it out.
    if (rows.isNotEmpty() && now > 0L) {
        rows += strings(R.string.diag_predictor_read_at) to
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, locale).format(Date(now))
    }
    return PredictorDiagnosticsProjection(rows)
}
