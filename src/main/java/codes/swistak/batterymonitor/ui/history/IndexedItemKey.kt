/*
 * Turns a key function that takes an index and an item into one that takes only an index, by
 * looking up the item at that index.
 */
package codes.swistak.batterymonitor.ui.history

import codes.swistak.batterymonitor.logs.HistoryRecord

internal class IndexedItemKey(private val key: (Int, HistoryRecord) -> Any, private val items: List<HistoryRecord>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
