/*
 * Runs the settings screen's long operations (backups, restores, reset) off the main thread and
 * keeps the outcome of the last one until the fragment takes it. The model outlives the fragment's
 * views and configuration changes, so an outcome that arrives while the fragment is not resumed
 * waits for pollOperationOutcome.
 */
package codes.swistak.batterymonitor.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsOperationModel : ViewModel() {
    private val outcome = AtomicReference<SettingsOperationOutcome?>(null)

    /** Called on the main thread after each outcome is stored. */
    var onOutcome: (() -> Unit)? = null

    fun takeOutcome(): SettingsOperationOutcome? = outcome.getAndSet(null)

    fun run(action: SettingsOperationAction, errorMessage: Int, work: () -> Any?) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { runCatching(work) }
            outcome.set(SettingsOperationOutcome(action, errorMessage, result))
            onOutcome?.invoke()
        }
    }
}
