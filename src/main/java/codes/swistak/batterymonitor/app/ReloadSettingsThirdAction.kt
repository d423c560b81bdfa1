/*
 * Holds a persistent fragment and calls its reloadSettings when invoked.
 */
package codes.swistak.batterymonitor.app

internal class ReloadSettingsThirdAction(private val fragment: PersistentFragment) : () -> Unit {
    override fun invoke() = fragment.reloadSettings()
}
