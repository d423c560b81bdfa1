/*
 * Collects index and offset pairs from a flow and passes each one, unchanged and in order, to the
 * view model's scroll method.
 */
package codes.swistak.batterymonitor.ui.history

import kotlinx.coroutines.flow.FlowCollector

/** Forwards scroll position changes to the view model. */
internal class ScrollCollector(
    private val viewModel: HistoryViewModel,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        // The pair is destructured by position, so the producer must put the index first and the
        // offset second.
        val (index, offset) = value
        viewModel.scroll(index, offset)
    }
}
