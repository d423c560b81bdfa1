/*
 * Passes a general string and an optional battery string to the fragment's openDiagnostics, as a
 * function value.
 */
package codes.swistak.batterymonitor.settings

class OpenDiagnosticsAction(private val fragment: SettingsFragment) : (String, String?) -> Unit {
    override fun invoke(general: String, battery: String?) { fragment.openDiagnostics(general, battery) }
}
