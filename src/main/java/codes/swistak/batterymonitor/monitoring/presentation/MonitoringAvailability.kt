/*
 * Whether the screens' monitoring state is waiting for a first snapshot, live, or left over from a
 * service that stopped.
 */
package codes.swistak.batterymonitor.monitoring.presentation

enum class MonitoringAvailability {
    WAITING,
    LIVE,
    STALE,
}
