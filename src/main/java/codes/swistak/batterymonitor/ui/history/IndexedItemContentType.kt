/*
 * Assigns the same content type, "log", to every list index, so all rows share one type.
 */
package codes.swistak.batterymonitor.ui.history

import codes.swistak.batterymonitor.logs.HistoryRecord

internal class IndexedItemContentType(private val items: List<HistoryRecord>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        items[index]
        return "log"
    }
}
