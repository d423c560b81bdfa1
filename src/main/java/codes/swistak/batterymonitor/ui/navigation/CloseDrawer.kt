/*
 * Closes the drawer and suspends the caller until it has closed, so it must run in a coroutine.
 */
package codes.swistak.batterymonitor.ui.navigation

import androidx.compose.material3.DrawerState

suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
