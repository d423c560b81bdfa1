/*
 * Adapts the fragment's reset-to-defaults call into a plain no-argument function value.
 */
package codes.swistak.batterymonitor.settings

class ResetSettingsToDefaultsAction(private val fragment: SettingsFragment) : () -> Unit {
    override fun invoke() { fragment.resetSettingsToDefaults() }
}
