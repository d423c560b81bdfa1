/*
 * One current sample in milliamps, with its timing and source, where every field may be null.
 */
package codes.swistak.batterymonitor.ui.current

import codes.swistak.batterymonitor.monitoring.BatteryMeasurementTime

internal data class CurrentReading(
    val milliAmps: Double?,
    val observedAtMillis: Long?,
    val source: String?,
    val acquiredAt: BatteryMeasurementTime?
)
