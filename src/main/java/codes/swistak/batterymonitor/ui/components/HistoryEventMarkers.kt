/*
 * Turns logged history events into sorted marker timestamps per event code, then walks those
 * inside a visible window and hands each one to a draw callback. The map from historyMarkerTimes
 * is the input for forEachHistoryEventMarker. Reboots are visited first, so non-reboot markers can
 * be dropped where they would crowd a reboot. The dp constants size and space the drawn markers.
 */
package codes.swistak.batterymonitor.ui.components

import androidx.compose.ui.unit.dp
import codes.swistak.batterymonitor.logs.HistoryEvent

internal val RebootMarkerRadius = 1.5.dp
internal val RebootMarkerSpacing = 7.dp
internal val PowerMarkerStrokeWidth = 2.dp
internal val ConnectedMarkerDash = 3.dp
internal val DisconnectedMarkerDash = 7.dp
internal val PowerMarkerGap = 4.dp

// Event codes in drawing order; -1 marks a reboot, which is drawn first.
internal val markerDrawOrder = intArrayOf(-1, 2, 0)

/**
 * An event with equal first and last times gives one timestamp, otherwise both ends; for example
 * first=10, last=20 gives 10 and 20. Sorting is required by the binary search that consumes these
 * lists.
 */
internal fun historyMarkerTimes(events: List<HistoryEvent>): Map<Int, List<Long>> =
    events.groupBy { it.code }.mapValues { (_, grouped) ->
        grouped.flatMap { event ->
            if (event.first == event.last) listOf(event.first) else listOf(event.first, event.last)
        }.sorted()
    }

internal fun forEachHistoryEventMarker(
    markers: Map<Int, List<Long>>,
    minTime: Float,
    maxTime: Float,
    rebootRadius: Float,
    powerMarkerSlot: Float,
    coordinateOf: (Long) -> Float,
    draw: (code: Int, x: Float) -> Unit
) {
    val reboots = mutableListOf<Float>()
    // Non-reboot markers must sit more than the reboot radius plus half a slot away from every
    // reboot.
    val rebootHeadroom = rebootRadius + powerMarkerSlot / 2f
    for (code in markerDrawOrder) {
        val times = markers[code] ?: continue
        // This finds the first time whose coordinate reaches minTime, assuming sorted times and an
        // increasing coordinateOf. A miss returns -(insertion)-1, which is converted back to the
        // insertion point.
        val first = times.binarySearch { coordinateOf(it).compareTo(minTime) }.let { if (it >= 0) it else -it - 1 }
        val rebootMarker = code == -1
        val separation = if (rebootMarker) 2f * rebootRadius else powerMarkerSlot
        var lastDrawnX = Float.NEGATIVE_INFINITY
        for (index in first until times.size) {
            val epoch = times[index]
            val x = coordinateOf(epoch)
            if (x > maxTime) break
            // Every visible reboot is recorded, even a skipped one, so the overlap checks run by
            // later codes see a complete, ascending list.
            if (rebootMarker) reboots += x
            // Thinning: with separation 8 and the last drawn marker at x=100, a marker at x=105 is
            // skipped.
            if (x - lastDrawnX < separation) continue
            if (rebootMarker || !overlapsReboot(reboots, rebootHeadroom, x)) {
                draw(code, x)
                lastDrawnX = x
            }
        }
    }
}

// True when a reboot marker lies closer than headroom to x on either side.
private fun overlapsReboot(sortedReboots: List<Float>, headroom: Float, x: Float): Boolean {
    // An exact hit overlaps. Otherwise only the nearest reboot on each side of the insertion point
    // can be within headroom.
    val index = sortedReboots.binarySearch(x)
    return if (index >= 0) {
        true
    } else {
        val insertion = -index - 1
        val before = sortedReboots.getOrNull(insertion - 1)
        before != null && x - before < headroom ||
            sortedReboots.getOrNull(insertion)?.let { it - x < headroom } == true
    }
}
