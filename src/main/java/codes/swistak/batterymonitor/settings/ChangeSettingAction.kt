/*
 * Adapts the fragment's changeSetting call into a two-argument function value and passes the key
 * and new value on unchanged.
 */
package codes.swistak.batterymonitor.settings

class ChangeSettingAction(private val fragment: SettingsFragment) : (String, Any) -> Unit {
    override fun invoke(key: String, newValue: Any) { fragment.changeSetting(key, newValue) }
}
