/*
 * Restores a settings backup of one schema version. schema names the keys the version holds with
 * the class each value must have (primitive classes for booleans and numbers); restore writes the
 * checked values to an editor that the caller commits. putSetting stores one value by its type.
 */
package codes.swistak.batterymonitor.settings.backup

import android.content.SharedPreferences

interface SettingsImporter {
    val schema: Map<String, Class<*>?>

    fun restore(editor: SharedPreferences.Editor, map: Map<String, Any?>)
}

/**
 * A null value removes the key; a value of a type that preferences cannot hold is rejected.
 */
fun putSetting(editor: SharedPreferences.Editor, key: String, value: Any?) {
    when (value) {
        null -> editor.remove(key)
        is Boolean -> editor.putBoolean(key, value)
        is Int -> editor.putInt(key, value)
        is Long -> editor.putLong(key, value)
        is Float -> editor.putFloat(key, value)
        is String -> editor.putString(key, value)
        is Set<*> -> editor.putStringSet(key, value.filterIsInstanceTo(linkedSetOf<String>()))
        else -> throw IllegalArgumentException("Unsupported value for '$key'")
    }
}

/**
 * Versions 1 and 2 have their own importers; version 3 and every later version up to the newest
 * known one use the importer of their own version. Unknown versions give null.
 */
fun settingsImporterForVersion(version: Int): SettingsImporter? = when (version) {
    1 -> Version1SettingsImporter.INSTANCE
    2 -> Version2SettingsImporter
    3 -> Version3SettingsImporter
    4 -> Version4SettingsImporter.INSTANCE
    else -> null
}
