/*
 * Turns BatteryCurrent.isValidMicroAmps into a Long-to-Boolean predicate that decides whether a
 * single microamp reading counts as valid.
 */
package codes.swistak.batterymonitor.advancedstats

import codes.swistak.batterymonitor.monitoring.BatteryCurrent

internal class AdvancedBatteryStatsCollectorCollectBatteryManagerReadings13(private val receiver: BatteryCurrent) : Function1<Long, Boolean> {
    override fun invoke(p1: Long): Boolean {
      return this.receiver.isValidMicroAmps(p1)
    }
}
