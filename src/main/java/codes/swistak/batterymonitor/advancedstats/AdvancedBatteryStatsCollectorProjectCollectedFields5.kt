/*
 * Exposes BatteryCurrent.isValidMicroAmps as a Long-to-Boolean function that reports whether one
 * microamp value passes the receiver's check.
 */
package codes.swistak.batterymonitor.advancedstats

import codes.swistak.batterymonitor.monitoring.BatteryCurrent

internal class AdvancedBatteryStatsCollectorProjectCollectedFields5(private val receiver: BatteryCurrent) : Function1<Long, Boolean> {
    override fun invoke(p1: Long): Boolean {
      return this.receiver.isValidMicroAmps(p1)
    }
}
