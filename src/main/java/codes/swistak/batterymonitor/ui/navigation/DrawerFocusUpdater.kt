/*
 * Moves keyboard focus as the drawer opens and closes: focus goes to the panel on open, and back
 * to the heading or menu on close. Both MutableStates are shared across calls, so update() must
 * run after each drawer state change.
 */
package codes.swistak.batterymonitor.ui.navigation

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class DrawerFocusUpdater(
    private val drawerState: DrawerState,
    private val keyboardNavigation: Boolean,
    private val panelFocus: FocusRequester,
    private val headingFocus: FocusRequester,
    private val menuFocus: FocusRequester,
    private val wasOpenState: MutableState<Boolean>,
    private val focusHeadingOnCloseState: MutableState<Boolean>,
) {
    fun update() {
        // While the drawer is open, every call sets wasOpen and, with keyboard navigation,
        // re-requests panel focus.
        if (drawerState.isOpen) {
            wasOpenState.value = true
            if (keyboardNavigation) {
                panelFocus.requestFocus()
            }
        } else if (wasOpenState.value) {
            if (keyboardNavigation) {
                if (focusHeadingOnCloseState.value) {
                    headingFocus.requestFocus()
                } else {
                    menuFocus.requestFocus()
                }
            }
            // The heading flag is cleared too, so it applies to one close only.
            wasOpenState.value = false
            focusHeadingOnCloseState.value = false
        }
    }
}
