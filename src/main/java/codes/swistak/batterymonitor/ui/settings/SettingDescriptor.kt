/*
 * One row of the settings screens as drawn: its position in the shown list, the key it stands for,
 * resolved texts and icon, and what tapping it does. Rows of a category carry their control and
 * current value; category and search rows name the category route to open; diagnostics rows name
 * the diagnostics detail they open.
 */
package codes.swistak.batterymonitor.ui.settings

import codes.swistak.batterymonitor.settings.SettingsControl

data class SettingDescriptor(
    val position: Int,
    val key: String,
    val title: String,
    val summary: String?,
    val group: String,
    val icon: Int,
    val control: SettingsControl = SettingsControl.Action,
    val value: Any? = null,
    val valueLabel: String? = null,
    val category: String? = null,
    val diagnostics: String? = null,
)
