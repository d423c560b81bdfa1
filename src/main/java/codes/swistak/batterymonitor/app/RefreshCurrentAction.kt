/*
 * No-argument callback that calls refreshCurrent on the given persistent fragment.
 */
package codes.swistak.batterymonitor.app

internal class RefreshCurrentAction(private val fragment: PersistentFragment) : () -> Unit {
    override fun invoke() = fragment.refreshCurrent()
}
