/*
 * Callback whose invocation calls reloadSettings on the held persistent fragment.
 */
package codes.swistak.batterymonitor.app

private class ReloadSettingsRetryAction(private val fragment: PersistentFragment) : () -> Unit {
    override fun invoke() = fragment.reloadSettings()
}
