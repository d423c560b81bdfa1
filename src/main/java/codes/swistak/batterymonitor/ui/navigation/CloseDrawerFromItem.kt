/*
 * Wraps a DrawerState so that invoking this action closes the drawer.
 */
package codes.swistak.batterymonitor.ui.navigation

import androidx.compose.material3.DrawerState

internal class CloseDrawerFromItem(private val drawerState: DrawerState) {
    suspend operator fun invoke() {
        drawerState.close()
    }
}
