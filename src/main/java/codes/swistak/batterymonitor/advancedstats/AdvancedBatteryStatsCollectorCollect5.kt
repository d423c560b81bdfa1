/*
 * Adapts BatteryCurrent.isValidMicroAmps into a Long-to-Boolean function, so a microamp reading
 * can be tested with it.
 */
package codes.swistak.batterymonitor.advancedstats

import codes.swistak.batterymonitor.monitoring.BatteryCurrent

internal class AdvancedBatteryStatsCollectorCollect5(private val receiver: BatteryCurrent) :
    Function1<Long, Boolean> {
        override fun invoke(p1: Long): Boolean = receiver.isValidMicroAmps(p1)
}
