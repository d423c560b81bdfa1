/*
 * A no-argument callback object whose only job is to call the view model's acknowledgeImportError.
 */
package codes.swistak.batterymonitor.ui.history

/** Dismisses the current import error. */
internal class AcknowledgeImportErrorAction(
    private val viewModel: HistoryViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.acknowledgeImportError()
    }
}
