/*
 * Turns BatteryCurrent.isValidMicroAmps into a Long-to-Boolean function, so callers can keep or
 * drop one microamp reading with it.
 */
package codes.swistak.batterymonitor.advancedstats

import codes.swistak.batterymonitor.monitoring.BatteryCurrent

internal class AdvancedBatteryStatsCollectorCollectBatteryManagerReadings12(private val receiver: BatteryCurrent) : Function1<Long, Boolean> {
    override fun invoke(p1: Long): Boolean {
      return this.receiver.isValidMicroAmps(p1)
    }
}
