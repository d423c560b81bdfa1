/*
 * Callback object that asks the alarms view model to edit the existing threshold.
 */
package codes.swistak.batterymonitor.app

import codes.swistak.batterymonitor.ui.alarms.AlarmsViewModel

internal class EditExistingThresholdAction(private val viewModel: AlarmsViewModel) : () -> Unit {
    override fun invoke() = viewModel.editExistingThreshold()
}
