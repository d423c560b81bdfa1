/*
 * Exposes BatteryManager.getIntProperty as an Int-to-Int function that maps a property id to its
 * current value.
 */
package codes.swistak.batterymonitor.advancedstats

import android.os.BatteryManager

internal class AdvancedBatteryStatsCollectorCollectBatteryManagerFields1(private val receiver: BatteryManager) : Function1<Int, Int> {
    override fun invoke(p1: Int): Int {
      return this.receiver.getIntProperty(p1)
    }
}
