/*
 * The defaults describe a disconnected state with an empty sample, no process and sequence -1.
 */
package codes.swistak.batterymonitor.monitoring.presentation

import codes.swistak.batterymonitor.monitoring.CurrentSample

data class MonitoringCurrentState(
    val connected: Boolean = false,
    val sample: CurrentSample = CurrentSample(null, null),
    val processId: String? = null,
    val sequence: Long = -1L
)
