/*
 * Function object that dismisses the given diagnostics dialog state when invoked.
 */
package codes.swistak.batterymonitor.diagnostics

internal class PresentDialog1DismissAction(
    private val state: DiagnosticsDialogState,
) : () -> Unit {
    override fun invoke() {
        state.dismiss()
    }
}
