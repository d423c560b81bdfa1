/*
 * Adapts BatteryCurrent.isValidMicroAmps into a Long-to-Boolean function, so each microamp value
 * can be checked with the receiver's rule.
 */
package codes.swistak.batterymonitor.advancedstats

import codes.swistak.batterymonitor.monitoring.BatteryCurrent

internal class AdvancedBatteryStatsCollectorCollectMonitoringFields3(private val receiver: BatteryCurrent) : Function1<Long, Boolean> {
    override fun invoke(p1: Long): Boolean {
      return this.receiver.isValidMicroAmps(p1)
    }
}
