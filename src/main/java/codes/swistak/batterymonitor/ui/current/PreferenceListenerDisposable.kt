/*
 * Ties a preference change listener to a Compose effect: when the effect leaves composition,
 * dispose() unregisters the listener from the same preferences.
 */
package codes.swistak.batterymonitor.ui.current

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

internal class PreferenceListenerDisposable(
    private val settings: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {

    override fun dispose() {
        settings.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
