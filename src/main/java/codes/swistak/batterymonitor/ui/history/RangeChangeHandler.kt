/*
 * A two-argument callback that forwards the chosen history range and its date string directly to
 * the view model's range method.
 */
package codes.swistak.batterymonitor.ui.history

import codes.swistak.batterymonitor.logs.HistoryRangeState

internal class RangeChangeHandler(
    private val viewModel: HistoryViewModel,
) : (HistoryRangeState, String) -> Unit {
    override fun invoke(range: HistoryRangeState, date: String) {
        viewModel.range(range, date)
    }
}
