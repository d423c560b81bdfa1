/*
 * No-argument callback that reloads settings on the given persistent fragment.
 */
package codes.swistak.batterymonitor.app

internal class ReloadSettingsAction(private val fragment: PersistentFragment) : () -> Unit {
    override fun invoke() = fragment.reloadSettings()
}
