/*
 * When the Compose effect that registered the view's unhandled-key listener is disposed, removes
 * that listener.
 */
package codes.swistak.batterymonitor.ui.navigation

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.ViewCompat

class UnhandledKeyListenerDisposer(
    private val view: View,
    private val listener: ViewCompat.OnUnhandledKeyEventListenerCompat,
) : DisposableEffectResult {
    override fun dispose() {
        // Removal matches the same listener instance that was registered.
        ViewCompat.removeOnUnhandledKeyEventListener(view, listener)
    }
}
