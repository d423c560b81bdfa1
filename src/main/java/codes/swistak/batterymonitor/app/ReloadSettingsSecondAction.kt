/*
 * Forwards each invocation to the persistent fragment's reloadSettings, returning Unit.
 */
package codes.swistak.batterymonitor.app

internal class ReloadSettingsSecondAction(private val fragment: PersistentFragment) : () -> Unit {
    override fun invoke() = fragment.reloadSettings()
}
