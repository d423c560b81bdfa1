/*
 * Wraps a DrawerState so that invoking the listener suspends until the drawer closes.
 */
package codes.swistak.batterymonitor.ui.navigation

import androidx.compose.material3.DrawerState

internal class CloseDrawerListener(private val drawerState: DrawerState) {
    suspend operator fun invoke() {
        drawerState.close()
    }
}
