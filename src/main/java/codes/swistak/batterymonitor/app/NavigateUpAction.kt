/*
 * Adapts the activity's up navigation into a no-argument callback object.
 */
package codes.swistak.batterymonitor.app

internal class NavigateUpAction(private val activity: BatteryInfoActivity) : () -> Unit {
    override fun invoke() = activity.navigateUp()
}
