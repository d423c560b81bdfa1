/*
 * Presents BatteryCurrent.isValidMicroAmps as a Long-to-Boolean function, letting a microamp
 * reading be tested against the receiver's validity rule.
 */
package codes.swistak.batterymonitor.advancedstats

import codes.swistak.batterymonitor.monitoring.BatteryCurrent

internal class AdvancedBatteryStatsCollectorCollectMonitoringFields4(private val receiver: BatteryCurrent) : Function1<Long, Boolean> {
    override fun invoke(p1: Long): Boolean {
      return this.receiver.isValidMicroAmps(p1)
    }
}
