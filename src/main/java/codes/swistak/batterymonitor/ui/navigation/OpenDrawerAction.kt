/*
 * Wraps a DrawerState so that invoking this action opens the drawer.
 */
package codes.swistak.batterymonitor.ui.navigation

import androidx.compose.material3.DrawerState

internal class OpenDrawerAction(private val drawerState: DrawerState) {
    suspend operator fun invoke() {
        drawerState.open()
    }
}
