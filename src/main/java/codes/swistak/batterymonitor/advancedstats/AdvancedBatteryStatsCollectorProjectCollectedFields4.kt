/*
 * Wraps BatteryCurrent.isValidMicroAmps as a Long-to-Boolean predicate, so collected microamp
 * values can be filtered by the receiver's rule.
 */
package codes.swistak.batterymonitor.advancedstats

import codes.swistak.batterymonitor.monitoring.BatteryCurrent

internal class AdvancedBatteryStatsCollectorProjectCollectedFields4(private val receiver: BatteryCurrent) : Function1<Long, Boolean> {
    override fun invoke(p1: Long): Boolean {
      return this.receiver.isValidMicroAmps(p1)
    }
}
