/*
 * Defers a modal menu pick until the drawer has closed: select records the picked owner and
 * launches launchNavigation (closing the drawer), and only when that finishes is the owner handed
 * to applyPendingNavigation. A newer pick replaces an older one still waiting; cancel drops it.
 */
package codes.swistak.batterymonitor.ui.navigation

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PendingDrawerNavigation(
    private val coroutineScope: CoroutineScope,
    private val launchNavigation: suspend () -> Unit,
    private val applyPendingNavigation: (SectionOwner) -> Unit,
) {
    private var pending: SectionOwner? = null
    private var job: Job? = null

    fun select(owner: SectionOwner) {
        job?.cancel()
        pending = owner
        job = coroutineScope.launch {
            launchNavigation()
            val target = pending ?: return@launch
            pending = null
            applyPendingNavigation(target)
        }
    }

    fun cancel() {
        job?.cancel()
        job = null
        pending = null
    }

    /** A navigation from outside the menu (resetKey changed): drops any pick and closes the drawer. */
    suspend fun reset(drawerState: DrawerState) {
        cancel()
        closeDrawer(drawerState)
    }

    /** Switching to the permanent sheet leaves no modal drawer to wait for. */
    suspend fun updateMode(persistent: Boolean, drawerState: DrawerState) {
        PersistentNavigationCloser(persistent, this, drawerState)()
    }
}
