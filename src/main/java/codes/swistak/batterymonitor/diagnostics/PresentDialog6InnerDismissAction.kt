/*
 * Callable wrapper that calls dismiss on the held dialog state.
 */
package codes.swistak.batterymonitor.diagnostics

internal class PresentDialog6InnerDismissAction(
    private val state: DiagnosticsDialogState,
) : () -> Unit {
    override fun invoke() {
        state.dismiss()
    }
}
