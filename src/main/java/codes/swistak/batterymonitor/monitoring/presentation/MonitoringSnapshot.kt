/*
 * One battery observation of the monitoring service as the screens read it: the accepted
 * readings, where and when each field was measured, the configured and full-range predictions,
 * and the level and time of the last status change.
 */
package codes.swistak.batterymonitor.monitoring.presentation

import codes.swistak.batterymonitor.monitoring.BatteryMeasurementTime

data class MonitoringSnapshot(
    val levelPercent: Int,
    val status: Int,
    val plugged: Int,
    val health: Int,
    val temperatureTenthsCelsius: Int,
    val voltageMillivolts: Int?,
    val currentMicroAmps: Long?,
    val remainingChargeMicroampHours: Long?,
    val observedAtMillis: Long,
    val configuredPrediction: PredictionSnapshot?,
    val fullRangePrediction: PredictionSnapshot?,
    /** The target the configured prediction counts toward. */
    val effectivePredictionTargetPercent: Int,
    val lastStatus: Int,
    val lastPercent: Int,
    val lastStatusTimeMillis: Long,
    val fieldSources: Map<String, String> = emptyMap(),
    val fieldMeasurementTimes: Map<String, BatteryMeasurementTime> = emptyMap(),
)
