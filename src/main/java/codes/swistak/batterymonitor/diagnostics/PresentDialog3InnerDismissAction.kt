/*
 * Callback holding a dialog state and calling its dismiss when invoked.
 */
package codes.swistak.batterymonitor.diagnostics

internal class PresentDialog3InnerDismissAction(
    private val state: DiagnosticsDialogState,
) : () -> Unit {
    override fun invoke() {
        state.dismiss()
    }
}
