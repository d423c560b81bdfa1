/*
 * Adapts the fragment's activatePreference call into a function value that takes the preference
 * key.
 */
package codes.swistak.batterymonitor.settings

class ActivatePreferenceAction(private val fragment: SettingsFragment) : (String) -> Unit {
    override fun invoke(preferenceKey: String) { fragment.activatePreference(preferenceKey) }
}
