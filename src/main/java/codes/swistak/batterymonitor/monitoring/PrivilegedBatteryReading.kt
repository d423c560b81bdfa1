/*
 * Holds one battery reading in which each measurement may be null, plus string-keyed maps of
 * per-field sources and times.
 */
package codes.swistak.batterymonitor.monitoring

data class PrivilegedBatteryReading(
    val percent: Int?,
    val status: Int?,
    val health: Int?,
    val plugged: Int?,
    val temperatureTenthsC: Int?,
    val voltageMillivolts: Int?,
    val remainingChargeUah: Long?,
    val currentNowUa: Long?,
    val currentAverageUa: Long?,
    val fieldSources: Map<String, String>,
    val fieldMeasurementTimes: Map<String, BatteryMeasurementTime>
) {
    /**
     * True when any of the nine measurements is non-null; the two maps are not checked.
     */
    fun hasMeasurements(): Boolean =
        percent != null || status != null || health != null || plugged != null ||
            temperatureTenthsC != null || voltageMillivolts != null || remainingChargeUah != null ||
            currentNowUa != null || currentAverageUa != null
}
