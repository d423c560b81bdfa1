/*
 * Moves battery-current settings from their legacy keys to the current key set as version 1 of a
 * SettingsMigration. Every check reads the untouched preferences snapshot and every change goes to
 * the editor. Later checks therefore never see values put earlier in this method. The legacy keys
 * are dropped only after their values have been copied.
 */
package codes.swistak.batterymonitor.settings.migration

import android.content.SharedPreferences

internal object BatteryCurrentPreferencesMigration : SettingsMigration {
    override val version: Int = 1

    override fun migrate(preferences: SharedPreferences, editor: SharedPreferences.Editor) {
        // The old multiplier is copied only when the new key is absent. For example, a legacy
        // "1.5" with no battery_current_multiplier becomes battery_current_multiplier "1.5".
        val legacyCurrentHackEnabled = !preferences.contains("battery_current_multiplier") &&
            preferences.contains("current_hack_multiplier")
        val hasLegacyCurrentHackMultiplier = preferences.contains("current_hack_multiplier")
        val legacyDisplayFlagMigrated = !preferences.contains("display_current_in_notification") &&
            preferences.contains("display_current_in_vital_stats")

        // The result is true only when the legacy source string is exactly "privileged". A missing
        // source compares null and yields false.
        if (!preferences.contains("use_privileged_battery_current")) {
            editor.putBoolean(
                "use_privileged_battery_current",
                preferences.getString("battery_current_source", null) == "privileged"
            )
        }

        if (legacyCurrentHackEnabled) {
            editor.putString(
                "battery_current_multiplier",
                preferences.getString("current_hack_multiplier", "1")
            )
        }
        // Any known multiplier, old or new, clears the pending-detection flag.
        if (preferences.contains("battery_current_multiplier") || hasLegacyCurrentHackMultiplier) {
            editor.remove("battery_current_multiplier_detection_pending")
        }

        if (legacyDisplayFlagMigrated) {
            editor.putBoolean(
                "display_current_in_notification",
                preferences.getBoolean("display_current_in_vital_stats", false)
            )
        }
        // Average current is preferred if either legacy screen preferred it.
        if (!preferences.contains("prefer_average_battery_current")) {
            editor.putBoolean(
                "prefer_average_battery_current",
                preferences.getBoolean("prefer_current_avg_in_vital_stats", false) ||
                    preferences.getBoolean("prefer_current_avg_in_main_window", false)
            )
        }
        if (!preferences.contains("battery_current_refresh_interval")) {
            editor.putString("battery_current_refresh_interval", "2")
        }
        // Drop the legacy keys that have been folded into the new settings
        editor.remove("enable_current_hack")
        editor.remove("current_hack_prefer_fs")
        // Removing this key does not undo the copy above, because that copy read from preferences,
        // not the editor.
        editor.remove("current_hack_multiplier")
        editor.remove("battery_current_source")
        editor.remove("display_current_in_vital_stats")
        editor.remove("prefer_current_avg_in_vital_stats")
        editor.remove("display_current_in_main_window")
        editor.remove("prefer_current_avg_in_main_window")
        editor.remove("auto_refresh_current_in_main_window")
    }
}
