/*
 * Adapts an (index, item) key function to an index-only lambda by looking up the item at each
 * index.
 */
package codes.swistak.batterymonitor.ui.settings

/**
 * Key provider for the settings list items: maps an index to `key(index, item)`.
 */
internal class SettingsItemKey(
    private val key: (Int, SettingDescriptor) -> Any,
    private val items: List<SettingDescriptor>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
