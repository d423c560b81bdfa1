/*
 * Invoking this object dismisses the diagnostics dialog state it was given.
 */
package codes.swistak.batterymonitor.diagnostics

internal class PresentDialog12DismissAction(
    private val state: DiagnosticsDialogState,
) : () -> Unit {
    override fun invoke() {
        state.dismiss()
    }
}
