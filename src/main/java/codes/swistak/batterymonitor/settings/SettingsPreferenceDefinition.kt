/*
 * One entry of the settings screen: the stored key, its title and optional summary resources, and
 * the control that edits it (a plain action when it edits nothing by itself).
 */
package codes.swistak.batterymonitor.settings

data class SettingsPreferenceDefinition(
    val key: String,
    val titleResId: Int,
    val summaryResId: Int? = null,
    val control: SettingsControl = SettingsControl.Action,
)
