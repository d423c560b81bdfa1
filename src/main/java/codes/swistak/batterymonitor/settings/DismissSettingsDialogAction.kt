/*
 * Adapts the fragment's dismissSettingsDialog call into a no-argument function value.
 */
package codes.swistak.batterymonitor.settings

class DismissSettingsDialogAction(private val fragment: SettingsFragment) : () -> Unit {
    override fun invoke() { fragment.dismissSettingsDialog() }
}
