/*
 * Holds one listener and the two preference files it was registered on, and removes the listener
 * from each file when dispose is called.
 */
package codes.swistak.batterymonitor.ui.history

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

/** Unregisters the listener from both preference files when the effect leaves composition. */
private class SharedPreferencesListenerDisposable(
    private val settings: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
    private val mainPreferences: SharedPreferences,
) : DisposableEffectResult {
    override fun dispose() {
        // Both calls always run, one after the other; the listener passed in must be the same
        // instance that was registered, or it stays attached.
        settings.unregisterOnSharedPreferenceChangeListener(listener)
        mainPreferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
