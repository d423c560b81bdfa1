/*
 * When the Compose effect that owns it is disposed, cancels the pending drawer navigation it
 * holds.
 */
package codes.swistak.batterymonitor.ui.navigation

import androidx.compose.runtime.DisposableEffectResult

class PendingNavigationDisposer(
    private val pendingNavigation: PendingDrawerNavigation,
) : DisposableEffectResult {
    override fun dispose() {
        pendingNavigation.cancel()
    }
}
