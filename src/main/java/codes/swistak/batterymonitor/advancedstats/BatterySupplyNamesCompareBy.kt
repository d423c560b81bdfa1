/*
 * Orders pairs by their second elements, cast to Comparable, with a null second element sorting
 * before any non-null one.
 */
package codes.swistak.batterymonitor.advancedstats

import java.util.Comparator

internal class BatterySupplyNamesCompareBy() : Comparator<Pair<*, *>> {
    override fun compare(
        o: Pair<*, *>,
        o1: Pair<*, *>
    ): Int = compareValues(a = o.second as Comparable<*>?, b = o1.second as Comparable<*>?)
}
