/*
 * Ends a Compose disposable effect by unregistering a change listener from the preferences it was
 * registered on, so no updates arrive after disposal.
 */
package codes.swistak.batterymonitor.app

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

class PreferenceListenerDisposable(
    private val currentSettings: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        currentSettings.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
