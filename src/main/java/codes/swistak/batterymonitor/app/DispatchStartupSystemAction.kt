/*
 * Wraps the activity's startup system action dispatch as a no-argument callback.
 */
package codes.swistak.batterymonitor.app

private class DispatchStartupSystemAction(private val activity: BatteryInfoActivity) : () -> Unit {
    override fun invoke() = activity.dispatchStartupSystemAction()
}
