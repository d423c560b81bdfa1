/*
 * A suspending block run in a coroutine scope that reports the two-pane flag captured at
 * construction to the view model.
 */
package codes.swistak.batterymonitor.ui.history

import kotlinx.coroutines.CoroutineScope

internal class TwoPaneUpdate(
    private val viewModel: HistoryViewModel,
    private val twoPane: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.twoPane(twoPane)
    }
}
