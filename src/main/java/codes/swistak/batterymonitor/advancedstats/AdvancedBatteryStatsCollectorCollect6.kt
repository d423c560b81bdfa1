/*
 * Wraps BatteryCurrent.isValidMicroAmps as a Long-to-Boolean function that accepts or rejects one
 * microamp reading.
 */
package codes.swistak.batterymonitor.advancedstats

import codes.swistak.batterymonitor.monitoring.BatteryCurrent

internal class AdvancedBatteryStatsCollectorCollect6(private val receiver: BatteryCurrent) : Function1<Long, Boolean> {
    override fun invoke(p1: Long): Boolean {
      return this.receiver.isValidMicroAmps(p1)
    }
}
