/*
 * A stored order of content items. The stored form is a JSON array of item names; parse keeps the
 * known items in their stored order, each once, and appends the items the stored order leaves out
 * in contract order, so every item always has a place.
 */
package codes.swistak.batterymonitor.settings

import org.json.JSONArray

abstract class ContentOrder(private val allItems: List<String>) {
    /** A null order (one that could not be restored) gives the contract order. */
    fun serialize(items: Iterable<*>?): String =
        JSONArray(normalize(items?.filterIsInstance<String>() ?: allItems)).toString()

    fun parse(value: String?): List<String> {
        val stored = value?.let { runCatching { JSONArray(it) }.getOrNull() }
            ?.let { array -> (0 until array.length()).mapNotNull { array.opt(it) as? String } }
        return normalize(stored ?: allItems)
    }

    private fun normalize(items: List<String>): List<String> =
        (items.filter { it in allItems } + allItems).distinct()
}
