/*
 * No-argument callback that clears the alarms view model's reveal when invoked.
 */
package codes.swistak.batterymonitor.app

import codes.swistak.batterymonitor.ui.alarms.AlarmsViewModel

internal class ClearRevealAction(private val viewModel: AlarmsViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearReveal()
}
