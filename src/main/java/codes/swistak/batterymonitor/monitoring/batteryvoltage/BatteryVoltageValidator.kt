/*
 * Decides whether a battery voltage in millivolts is physically plausible. Devices report
 * unsupported voltages as 0 or -1, and some report microvolts instead of millivolts; both fall
 * outside the accepted range.
 */
package codes.swistak.batterymonitor.monitoring.batteryvoltage

object BatteryVoltageValidator {
    private val plausibleMillivolts = 1_000..10_000

    fun isValidBroadcastMillivolts(millivolts: Int): Boolean = millivolts in plausibleMillivolts
}
