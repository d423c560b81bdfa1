/*
 * Holds instant and average readings; selected(true) falls back to now.
 */
package codes.swistak.batterymonitor.monitoring

data class CurrentSample(
    val now: BatteryCurrentReading?,
    val average: BatteryCurrentReading?,
) {
    fun selected(useAverage: Boolean): BatteryCurrentReading? = if (useAverage) average ?: now else now
}
