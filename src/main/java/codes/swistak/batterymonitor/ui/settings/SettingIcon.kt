/*
 * One entry of the settings icon table: a setting or screen-entry key, its title string and its
 * drawable.
 */
package codes.swistak.batterymonitor.ui.settings

data class SettingIcon(val key: String, val title: Int, val drawable: Int)
