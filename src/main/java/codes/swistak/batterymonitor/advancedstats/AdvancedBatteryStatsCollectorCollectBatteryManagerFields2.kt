/*
 * Exposes BatteryManager.getLongProperty as an Int-to-Long function that maps a property id to its
 * current value.
 */
package codes.swistak.batterymonitor.advancedstats

import android.os.BatteryManager

internal class AdvancedBatteryStatsCollectorCollectBatteryManagerFields2(private val receiver: BatteryManager) : Function1<Int, Long> {
    override fun invoke(p1: Int): Long {
      return this.receiver.getLongProperty(p1)
    }
}
