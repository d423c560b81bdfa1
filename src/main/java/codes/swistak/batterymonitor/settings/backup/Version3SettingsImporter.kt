/*
 * Imports version 3 backups, the first layout in which each vital-sign and chip item has its own
 * selection and position key. The schema is the version 2 schema without the single-value chip,
 * current-display and status-duration keys, plus those per-item keys (power excluded, version 4
 * adds it). restore turns the Fahrenheit flag into temperature_unit and hands the rest to
 * SettingsBackupCodec.restore.
 */
package codes.swistak.batterymonitor.settings.backup

import android.content.SharedPreferences

object Version3SettingsImporter : SettingsImporter {
    override val schema: Map<String, Class<*>?> = buildMap {
        putAll(Version2SettingsImporter.schema)
        remove("chip_content")
        remove("display_current_in_notification")
        remove("status_duration_in_vital_signs")
        SettingsBackupCodec.vitalSignsContentByBackupKey.keys.forEach { put(it, Boolean::class.javaPrimitiveType) }
        SettingsBackupCodec.vitalSignsOrderByBackupKey.keys.forEach { put(it, Int::class.javaPrimitiveType) }
        SettingsBackupCodec.chipContentByBackupKey.keys.forEach { put(it, Boolean::class.javaPrimitiveType) }
        SettingsBackupCodec.chipContentOrderByBackupKey.keys.forEach { put(it, Int::class.javaPrimitiveType) }
    }

    override fun restore(editor: SharedPreferences.Editor, map: Map<String, Any?>) {
        restoreTemperatureUnit(editor, map)
        SettingsBackupCodec.restore(editor, map - "convert_to_fahrenheit")
    }

    /**
     * Older backups only knew a Fahrenheit flag: it becomes the temperature_unit choice, and the
     * flag itself is never stored.
     */
    internal fun restoreTemperatureUnit(editor: SharedPreferences.Editor, map: Map<String, Any?>) {
        (map["convert_to_fahrenheit"] as? Boolean)?.let { fahrenheit ->
            editor.putString("temperature_unit", if (fahrenheit) "fahrenheit" else "celsius")
        }
        editor.remove("convert_to_fahrenheit")
    }
}
