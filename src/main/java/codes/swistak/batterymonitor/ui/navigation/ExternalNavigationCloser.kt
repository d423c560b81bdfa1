/*
 * Closes the drawer when an external navigation request is signalled, first cancelling any pending
 * drawer navigation.
 */
package codes.swistak.batterymonitor.ui.navigation

import androidx.compose.material3.DrawerState

internal class ExternalNavigationCloser(
    private val externalNavigationRequest: Int,
    private val pendingNavigation: PendingDrawerNavigation,
    private val drawerState: DrawerState,
) {
    suspend operator fun invoke() {
        // Only a positive request value acts, so zero or negative leaves both the drawer and
        // pending navigation untouched.
        if (externalNavigationRequest > 0) {
            pendingNavigation.cancel()
            drawerState.close()
        }
    }
}
