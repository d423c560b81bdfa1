/*
 * Returns null for every index after reading the item, so an out-of-range index still throws.
 */
package codes.swistak.batterymonitor.ui.settings

/**
 * Content-type provider for the settings list: every item has the same (null) content type.
 */
internal class SettingsItemContentType(private val items: List<SettingDescriptor>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = items[i].let { null }
}
