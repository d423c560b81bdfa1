package codes.swistak.batterymonitor.ui.diagnostics

import android.content.res.Resources

import codes.swistak.batterymonitor.monitoring.PredictorRecentState
import codes.swistak.batterymonitor.monitoring.PredictorStoredState

import java.util.Locale

/**
 * Prepares predictor diagnostics.
 *
 * @param storedPredictor Stored prediction state, or `null` when absent.
 * @param recentPredictorState Recent predictor state, or `null` when absent.
 * @param predictorTime Time reading for the predictor.
 * @param locale Locale-sensitive predictor formatting policy.
 * @param resources Android string source consumed by the predictor copy.
 * @param storedPredictorTime Time associated with the stored predictor.
 * @return Prepared predictor diagnostics.
 * @throws android.content.res.Resources.NotFoundException Propagates Android's lookup failure for invalid resources.
 */
internal fun buildPredictorProjection(
    storedPredictor: PredictorStoredState?,
    recentPredictorState: PredictorRecentState?,
    predictorTime: Long,
    locale: Locale,
    resources: Resources,
    storedPredictorTime: Long,
): PredictorDiagnosticsProjection = preparePredictorDiagnostics(
    storedPredictor = storedPredictor,
    recentPredictorState = recentPredictorState,
    now = predictorTime,
    locale = locale,
    strings = PredictorStringLookup(resources),
    storedPredictorTime = storedPredictorTime,
)
