/*
 * Function object that dismisses the supplied diagnostics dialog state when called.
 */
package codes.swistak.batterymonitor.diagnostics

internal class PresentDialog4DismissAction(
    private val state: DiagnosticsDialogState,
) : () -> Unit {
    override fun invoke() {
        state.dismiss()
    }
}
