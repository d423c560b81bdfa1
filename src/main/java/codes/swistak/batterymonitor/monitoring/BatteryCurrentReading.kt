/*
 * One battery current value in microamps with the label of where it was read and when.
 */
package codes.swistak.batterymonitor.monitoring

data class BatteryCurrentReading(
    val microAmps: Long,
    val source: String?,
    val acquiredAt: BatteryMeasurementTime?,
) {
    /** The wall-clock time of the read, or null when it is unknown or not positive. */
    fun resolvedWallClockTimestampMillis(): Long? = acquiredAt?.wallMillis?.takeIf { it > 0L }
}
