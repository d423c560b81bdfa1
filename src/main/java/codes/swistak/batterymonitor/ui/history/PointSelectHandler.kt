/*
 * Forwards a selected point's time in milliseconds, or null for no selection, to the view model.
 */
package codes.swistak.batterymonitor.ui.history

internal class PointSelectHandler(
    private val viewModel: HistoryViewModel,
) : (Long?) -> Unit {
    override fun invoke(timeMs: Long?) {
        viewModel.selectPoint(timeMs)
    }
}
