/*
 * Callable wrapper whose only effect is dismissing its held dialog state.
 */
package codes.swistak.batterymonitor.diagnostics

internal class PresentDialog10DismissAction(
    private val state: DiagnosticsDialogState,
) : () -> Unit {
    override fun invoke() {
        state.dismiss()
    }
}
