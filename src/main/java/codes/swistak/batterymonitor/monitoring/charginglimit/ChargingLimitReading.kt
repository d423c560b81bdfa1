/*
 * Immutable snapshot of the cached limit state, its generation and read ids.
 */
package codes.swistak.batterymonitor.monitoring.charginglimit

internal data class ChargingLimitReading(
    val state: ChargingLimitState?,
    val generation: Long,
    val pendingRead: Long?,
    val completedRead: Long?,
)
