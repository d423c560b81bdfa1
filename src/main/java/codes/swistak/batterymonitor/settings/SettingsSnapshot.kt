/*
 * Copies the whole settings store into a Bundle and writes such a Bundle back, so that another
 * process of the app (the widget owner) can take over the settings of the process that changed
 * them. apply makes the store equal to the snapshot: keys absent from it are removed.
 */
package codes.swistak.batterymonitor.settings

import android.content.SharedPreferences
import android.os.Bundle
import codes.swistak.batterymonitor.settings.backup.putSetting

object SettingsSnapshot {
    fun capture(preferences: SharedPreferences): Bundle = Bundle().apply {
        for ((key, value) in preferences.all) {
            when (value) {
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Float -> putFloat(key, value)
                is String -> putString(key, value)
                // Sets travel as string lists, since a Bundle has no string-set type.
                is Set<*> -> putStringArrayList(key, ArrayList(value.filterIsInstance<String>()))
            }
        }
    }

    /** Returns whether the snapshot was committed. */
    fun apply(preferences: SharedPreferences, snapshot: Bundle): Boolean {
        val editor = preferences.edit().clear()
        for (key in snapshot.keySet()) {
            @Suppress("DEPRECATION")
            val value = snapshot.get(key)
            putSetting(editor, key, (value as? ArrayList<*>)?.toSet() ?: value)
        }
        return editor.commit()
    }
}
