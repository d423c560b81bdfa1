/*
 * Adapts the fragment's closeSettingsDialogForConfirmation call into a no-argument function value.
 */
package codes.swistak.batterymonitor.settings

class CloseSettingsDialogForConfirmationAction(
    private val fragment: SettingsFragment,
) : () -> Unit {
    override fun invoke() { fragment.closeSettingsDialogForConfirmation() }
}
