/*
 * Records one check's measurement time, with failure and retention flags that both default to
 * false.
 */
package codes.swistak.batterymonitor.advancedstats

import codes.swistak.batterymonitor.monitoring.BatteryMeasurementTime

internal data class DiagnosticCheck(
    val time: BatteryMeasurementTime,
    val failed: Boolean = false,
    val retained: Boolean = false
)
