/*
 * What the screens show of background monitoring: the latest snapshot, how fresh it is, and the
 * service instance and sequence number that produced it.
 */
package codes.swistak.batterymonitor.monitoring.presentation

data class MonitoringUiState(
    val availability: MonitoringAvailability = MonitoringAvailability.WAITING,
    val snapshot: MonitoringSnapshot? = null,
    val processId: String? = null,
    val sequence: Long = -1L,
)
