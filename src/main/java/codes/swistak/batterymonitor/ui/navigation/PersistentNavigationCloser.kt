/*
 * When the layout is persistent, closes the drawer and cancels any pending drawer navigation.
 */
package codes.swistak.batterymonitor.ui.navigation

import androidx.compose.material3.DrawerState

internal class PersistentNavigationCloser(
    private val persistent: Boolean,
    private val pendingNavigation: PendingDrawerNavigation,
    private val drawerState: DrawerState,
) {
    suspend operator fun invoke() {
        // If persistent is false, invoking does nothing at all.
        if (persistent) {
            pendingNavigation.cancel()
            drawerState.close()
        }
    }
}
