/*
 * Holds the latest monitoring UI state in a StateFlow that observers read through state. Publish
 * replaces the whole state with a LIVE snapshot, and markInactive only downgrades availability.
 */
package codes.swistak.batterymonitor.monitoring.presentation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MonitoringRepository {
    private val mutableState = MutableStateFlow(MonitoringUiState())
    val state: StateFlow<MonitoringUiState> = mutableState

    internal fun publish(snapshot: MonitoringSnapshot, processId: String, sequence: Long) {
        mutableState.value = MonitoringUiState(
            availability = MonitoringAvailability.LIVE,
            snapshot = snapshot,
            processId = processId,
            sequence = sequence
        )
    }

    fun markInactive() {
        // Copy keeps the snapshot, processId and sequence; availability is WAITING if nothing was
        // ever published and STALE otherwise.
        mutableState.value = mutableState.value.copy(
            availability = if (mutableState.value.snapshot == null) {
                MonitoringAvailability.WAITING
            } else {
                MonitoringAvailability.STALE
            }
        )
    }
}
