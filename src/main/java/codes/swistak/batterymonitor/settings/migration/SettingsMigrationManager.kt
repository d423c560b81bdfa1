/*
 * Brings stored settings up to the current layout at application start. The version of the last
 * step applied is kept under settings_version; every later step runs in version order, and each is
 * committed together with its version before the next one reads the preferences.
 */
package codes.swistak.batterymonitor.settings.migration

import android.content.SharedPreferences

object SettingsMigrationManager {
    private const val VERSION_KEY = "settings_version"

    internal val migrations: List<SettingsMigration> = listOf(
        BatteryCurrentPreferencesMigration,
        VitalSignsContentMigration.INSTANCE,
        ChipContentMigration,
    )

    fun migrate(preferences: SharedPreferences) {
        val current = preferences.getInt(VERSION_KEY, 0)
        migrations.sortedBy { it.version }.filter { it.version > current }.forEach { migration ->
            val editor = preferences.edit()
            migration.migrate(preferences, editor)
            editor.putInt(VERSION_KEY, migration.version).commit()
        }
    }
}
