/*
 * Unregisters a SharedPreferences change listener when the DisposableEffect that returned this
 * object is disposed.
 */
package codes.swistak.batterymonitor.ui.history

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

internal class SettingsListenerDisposable(
    private val settings: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() = settings.unregisterOnSharedPreferenceChangeListener(listener)
}
