/*
 * Callback that calls refresh on the alarms view model whenever invoked.
 */
package codes.swistak.batterymonitor.app

import codes.swistak.batterymonitor.ui.alarms.AlarmsViewModel

private class AlarmsRefreshOnceAction(private val viewModel: AlarmsViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
