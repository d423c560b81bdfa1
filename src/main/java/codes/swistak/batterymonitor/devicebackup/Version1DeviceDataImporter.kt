/*
 * Restores the predictor fields of a device backup as written by backup version 1: each backup
 * field maps to one key of the predictor preferences. A missing field keeps the predictor's empty
 * value; a field of the wrong kind rejects the predictor data.
 */
package codes.swistak.batterymonitor.devicebackup

import codes.swistak.batterymonitor.monitoring.PredictorStoredState

object Version1DeviceDataImporter {
    val predictorPreferenceKeysByBackupKey: Map<String, String> = mapOf(
        "chargingMsPerPoint" to PredictorStoredState.KEY_CHARGING_MS,
        "chargingPoints" to PredictorStoredState.KEY_CHARGING_POINTS,
        "dischargingMsPerPoint" to PredictorStoredState.KEY_DISCHARGING_MS,
        "dischargingPoints" to PredictorStoredState.KEY_DISCHARGING_POINTS,
    )

    fun restorePredictor(values: Map<String, Any>): PredictorStoredState {
        fun rate(key: String): Double = when (val value = values[key]) {
            null -> Double.NaN
            is Number -> value.toDouble().also { require(it.isFinite() && it > 0) { "Invalid predictor data" } }
            else -> throw IllegalArgumentException("Invalid predictor data")
        }
        fun points(key: String): Int = when (val value = values[key]) {
            null -> 0
            is Int -> value.also { require(it >= 0) { "Invalid predictor data" } }
            else -> throw IllegalArgumentException("Invalid predictor data")
        }
        return PredictorStoredState(
            rate("chargingMsPerPoint"),
            points("chargingPoints"),
            rate("dischargingMsPerPoint"),
            points("dischargingPoints"),
        )
    }
}
