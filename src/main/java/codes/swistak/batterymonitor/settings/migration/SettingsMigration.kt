/*
 * One step of upgrading the stored settings. A step reads the preferences as they were before it
 * ran and stages its changes on the editor; SettingsMigrationManager commits them.
 */
package codes.swistak.batterymonitor.settings.migration

import android.content.SharedPreferences

interface SettingsMigration {
    val version: Int

    fun migrate(preferences: SharedPreferences, editor: SharedPreferences.Editor)
}
