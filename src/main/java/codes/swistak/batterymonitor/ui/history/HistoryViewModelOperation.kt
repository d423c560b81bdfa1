/*
 * Runs a batch operation and treats any exception other than cancellation as a false result. It
 * then clears the running flag and reports the outcome through onDone. Only a success with reload
 * requested clears the error and pending operation, scrolls to the top and refreshes.
 */
package codes.swistak.batterymonitor.ui.history

import java.util.concurrent.CancellationException

internal suspend fun HistoryViewModel.runOperation(
    block: suspend () -> Unit,
    onDone: (Boolean) -> Unit,
    reload: Boolean,
) {
    val success = try {
        block()
        true
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        false
    }
    mutable.value = mutable.value.copy(isBatchOperationRunning = false)
    onDone(success)
    if (success && reload) {
        mutable.value = mutable.value.copy(errorMessage = null, pendingOperation = null)
        scroll(position = 0, offset = 0)
        refresh(null, false, preserveScroll = false)
    }
}
