/*
 * Persists widget configurations in a private SharedPreferences file, one encoded string per
 * positive widget ID. load always yields a usable configuration by falling back to the family
 * defaults. save, delete and remap report the result of a synchronous commit.
 */
package codes.swistak.batterymonitor.widgets

import android.content.Context
import android.content.SharedPreferences

class WidgetConfigurationStore(
    private val preferences: SharedPreferences
) {
    constructor(context: Context) : this(
        context.getSharedPreferences(
            "widget_configuration",
            Context.MODE_PRIVATE
        )
    )

    fun load(id: Int, family: WidgetFamily): WidgetConfiguration {
        // Non-positive IDs are never stored, so they skip the read.
        if (id <= 0) return WidgetConfiguration.defaults(family)
        // A failing read or an undecodable entry falls back to the defaults.
        return runCatching { preferences.getString(key(id), null) }.getOrNull()
            ?.let(WidgetConfiguration::decode)
            ?: WidgetConfiguration.defaults(family)
    }

    /**
     * An invalid ID or configuration returns false without writing.
     */
    fun save(id: Int, configuration: WidgetConfiguration): Boolean = id > 0 && configuration.isValid() &&
        preferences.edit().putString(key(id), configuration.encode()).commit()

    fun delete(ids: IntArray): Boolean {
        val edit = preferences.edit()
        ids.filter { it > 0 }.forEach { edit.remove(key(it)) }
        return edit.commit()
    }

    /** Moves each stored configuration from an old ID to the new ID at the same index. */
    fun remap(oldIds: IntArray, newIds: IntArray): Boolean {
        // A size mismatch, a non-positive ID or a repeated ID rejects the whole remap before
        // anything is read or written.
        if (oldIds.size != newIds.size || oldIds.any { it <= 0 } || newIds.any { it <= 0 }) return false
        if (oldIds.distinct().size != oldIds.size || newIds.distinct().size != newIds.size) return false
        // All values are read before editing, and the puts follow the removals. Overlapping lists,
        // such as old 1,2 to new 2,1, therefore swap entries rather than losing them.
        val saved = oldIds.map { preferences.getString(key(it), null) }
        val edit = preferences.edit()
        oldIds.forEach { edit.remove(key(it)) }
        newIds.forEachIndexed { index, id -> saved[index]?.let { edit.putString(key(id), it) } }
        return edit.commit()
    }

    companion object {
        fun key(id: Int) = "widget_config_v1_$id"
    }
}
