/*
 * Where a battery voltage reading came from: the battery-changed broadcast or a privileged read.
 */
package codes.swistak.batterymonitor.monitoring.batteryvoltage

internal enum class BatteryVoltageSource {
    BROADCAST,
    PRIVILEGED,
}
