/*
 * Invoking this callback triggers reloadSettings on the wrapped persistent fragment.
 */
package codes.swistak.batterymonitor.app

private class ReloadSettingsFourthAction(private val fragment: PersistentFragment) : () -> Unit {
    override fun invoke() = fragment.reloadSettings()
}
