/*
 * No-argument callback that triggers a refresh on the given alarms view model.
 */
package codes.swistak.batterymonitor.app

import codes.swistak.batterymonitor.ui.alarms.AlarmsViewModel

internal class AlarmsRefreshAction(private val viewModel: AlarmsViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
