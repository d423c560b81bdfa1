/*
 * Adapts the fragment's disableAutoLogExport call into a no-argument function value.
 */
package codes.swistak.batterymonitor.settings

class DisableAutoLogExportAction(private val fragment: SettingsFragment) : () -> Unit {
    override fun invoke() { fragment.disableAutoLogExport() }
}
