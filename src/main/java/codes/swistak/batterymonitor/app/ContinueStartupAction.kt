/*
 * Wraps the activity's continueStartup call as a no-argument callback.
 */
package codes.swistak.batterymonitor.app

internal class ContinueStartupAction(private val activity: BatteryInfoActivity) : () -> Unit {
    override fun invoke() = activity.continueStartup()
}
