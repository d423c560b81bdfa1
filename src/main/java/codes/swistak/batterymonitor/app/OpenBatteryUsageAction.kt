/*
 * Wraps the activity's openBatteryUsage call as a no-argument callback.
 */
package codes.swistak.batterymonitor.app

private class OpenBatteryUsageAction(private val activity: BatteryInfoActivity) : () -> Unit {
    override fun invoke() = activity.openBatteryUsage()
}
