/*
 * Turns a stream of MonitoringCurrentState values into a stream of their connected flags.
 */
package codes.swistak.batterymonitor.ui.current

import codes.swistak.batterymonitor.monitoring.presentation.MonitoringCurrentState
import kotlinx.coroutines.flow.FlowCollector

private class ConnectedStateCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<MonitoringCurrentState> {
    override suspend fun emit(value: MonitoringCurrentState) {
        // Suspends until downstream accepts the flag; all other state fields are dropped.
        downstream.emit(value.connected)
    }
}
