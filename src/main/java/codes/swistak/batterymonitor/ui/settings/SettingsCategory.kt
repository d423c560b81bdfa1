/*
 * The categories of the settings section, in menu order. Each one pairs the category id used by
 * SettingsDefinitions and by the old preference screens (its legacy key) with the route that the
 * "settings:<route>" detail of the main activity names, a title and an icon.
 */
package codes.swistak.batterymonitor.ui.settings

import codes.swistak.batterymonitor.R

enum class SettingsCategory(
    val legacyKey: String,
    val route: String,
    val title: Int,
    val icon: Int,
) {
    GENERAL("other_settings", "general", R.string.other_settings, R.drawable.ui_settings),
    CURRENT_STATE("current_state_settings", "current", R.string.tab_current_info, R.drawable.ui_battery),
    TIME_ESTIMATES("time_estimates_settings", "estimates", R.string.time_estimates_settings, R.drawable.ui_history),
    NOTIFICATIONS("notification_settings", "notifications", R.string.notification_settings, R.drawable.ui_bell),
    ADVANCED("advanced_settings", "advanced", R.string.advanced_settings, R.drawable.ui_code),
    BACKUP("backup_restore_settings", "backup", R.string.pref_backup_restore, R.drawable.ui_storage);

    companion object {
        /** Null for a key that names no category, including null itself. */
        fun fromLegacy(key: String?): SettingsCategory? = entries.firstOrNull { it.legacyKey == key }

        fun fromRoute(route: String?): SettingsCategory? = entries.firstOrNull { it.route == route }
    }
}
