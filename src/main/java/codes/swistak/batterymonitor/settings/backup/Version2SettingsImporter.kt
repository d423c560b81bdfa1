/*
 * Imports version 2 backups. The schema is the version 1 schema with the old current-hack and
 * current-display keys dropped and the newer battery-current keys added with their expected
 * classes. restore copies every entry through putSetting while renaming the legacy
 * privileged-current flag.
 */
package codes.swistak.batterymonitor.settings.backup

import android.content.SharedPreferences

internal object Version2SettingsImporter : SettingsImporter {
    override val schema: Map<String, Class<*>?> = buildMap {
        putAll(Version1SettingsImporter.schema)
        remove("enable_current_hack")
        remove("current_hack_prefer_fs")
        remove("current_hack_multiplier")
        remove("display_current_in_vital_stats")
        remove("prefer_current_avg_in_vital_stats")
        remove("display_current_in_main_window")
        remove("prefer_current_avg_in_main_window")
        remove("auto_refresh_current_in_main_window")
        put("use_privileged_battery_current", Boolean::class.javaPrimitiveType)
        put("battery_current_multiplier", String::class.java)
        put("battery_current_refresh_interval", String::class.java)
        put("display_current_in_notification", Boolean::class.javaPrimitiveType)
        put("prefer_average_battery_current", Boolean::class.javaPrimitiveType)
    }

    override fun restore(editor: SharedPreferences.Editor, map: Map<String, Any?>) {
        for ((key, value) in map) {
            // Unlike SettingsBackupCodec.restore, this always overwrites use_privileged_access
            // with the legacy flag, whatever else the map holds.
            if (key == "use_privileged_battery_current") {
                editor.putBoolean("use_privileged_access", value as Boolean)
                continue
            }

            putSetting(editor, key, value)
        }

        // The loop never writes the legacy key, so this clears any value still stored under it.
        editor.remove("use_privileged_battery_current")
        // The pending-detection key is dropped only when the backup supplies a multiplier;
        // otherwise it stays untouched.
        if (map.containsKey("battery_current_multiplier")) {
            editor.remove("battery_current_multiplier_detection_pending")
        }
    }
}
