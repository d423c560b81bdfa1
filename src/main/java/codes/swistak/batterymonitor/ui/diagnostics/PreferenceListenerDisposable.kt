/*
 * Returned from a Compose DisposableEffect, so that when the effect leaves composition the
 * SharedPreferences listener it registered is removed again.
 */
package codes.swistak.batterymonitor.ui.diagnostics

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposes one registered shared-preference subscription.
 *
 * @param preferences Source whose callback owns [listener].
 * @param listener Registered callback to remove.
 */
internal class PreferenceListenerDisposable(
    private val preferences: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Must receive the very listener object that was registered; a new but equivalent callback
        // would not be removed.
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
