/*
 * Handles Escape key events, closing the open drawer when the key is released. Its invoke()
 * returns whether the event was consumed.
 */
package codes.swistak.batterymonitor.ui.navigation

import androidx.compose.material3.DrawerState
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EscapeKeyHandler(
    private val drawerState: DrawerState,
    private val inputModeManager: InputModeManager,
    private val scope: CoroutineScope,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Returns true for both key-down and key-up, so Escape is consumed while open. Any other
        // key, or any key while closed, returns false.
        return if (event.key == Key.Escape && drawerState.isOpen) {
            // Switches the input mode to keyboard on every Escape event, even key-down, before the
            // drawer closes.
            inputModeManager.requestInputMode(InputMode.Keyboard)
            if (event.type == KeyEventType.KeyUp) {
                // Launches in scope because close suspends and invoke must return at once.
                scope.launch { CloseDrawerFromEscape(drawerState)() }
            }
            true
        } else {
            false
        }
    }
}
