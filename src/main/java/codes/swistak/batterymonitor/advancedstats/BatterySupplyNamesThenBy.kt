/*
 * Wraps another pair comparator so that its order always wins, and consults the first elements
 * only when it reports a tie.
 */
package codes.swistak.batterymonitor.advancedstats

import java.util.Comparator
import java.util.Locale

/**
 * Breaks ties left by [thenBy] by comparing the pairs' first elements as lowercase strings.
 */
internal class BatterySupplyNamesThenBy(private val thenBy: Comparator<Pair<*, *>>) :
    Comparator<Pair<*, *>> {
    override fun compare(
        o: Pair<*, *>,
        o1: Pair<*, *>,
    ): Int {
        val previousCompare = thenBy.compare(o, o1)
        // Locale.ROOT makes the lowercasing the same on every device locale, so ("Ac", 1) and
        // ("ac", 1) compare as 0. A first element that is not a String makes the cast throw.
        return if (previousCompare != 0) previousCompare else compareValues(
            (o.first as String).lowercase(Locale.ROOT),
            (o1.first as String).lowercase(Locale.ROOT)
        )
    }
}
