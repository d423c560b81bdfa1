/*
 * No-argument callback that clears the alarms view model's notice when invoked.
 */
package codes.swistak.batterymonitor.app

import codes.swistak.batterymonitor.ui.alarms.AlarmsViewModel

internal class ClearNoticeAction(private val viewModel: AlarmsViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearNotice()
}
