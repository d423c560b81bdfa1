/*
 * Groups an ordered list of preferences under an integer title value.
 */
package codes.swistak.batterymonitor.settings

data class SettingsGroup(val title: Int, val preferences: List<SettingsPreferenceDefinition>)
