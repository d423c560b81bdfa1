/*
 * Callback that takes the draft input string and forwards it unchanged to the alarms view model's
 * changeDraftInput.
 */
package codes.swistak.batterymonitor.app

import codes.swistak.batterymonitor.ui.alarms.AlarmsViewModel

internal class ChangeDraftInputAction(private val viewModel: AlarmsViewModel) : (String) -> Unit {
    override fun invoke(input: String) = viewModel.changeDraftInput(input)
}
