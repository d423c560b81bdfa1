/*
 * A suspending effect that reads the pending event to reveal from UI state, finds its list
 * position, scrolls there and then tells the view model the event was shown.
 */
package codes.swistak.batterymonitor.ui.history

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

/** Scrolls a requested event into view in two-pane mode once loading has finished. */
internal class RevealEventEffect(
    private val eventIndices: Map<Long, Int>,
    private val twoPane: Boolean,
    private val logList: LazyListState,
    private val viewModel: HistoryViewModel,
    private val stateDelegate: State<HistoryUiState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The state is read when the effect runs rather than captured at construction, so the
        // latest pending event is used.
        val eventId = stateDelegate.value.eventToReveal
        // A null or unknown id gives a null index, which the guard below treats as nothing to
        // reveal.
        val index = eventIndices[eventId]
        if (twoPane && !stateDelegate.value.loading && eventId != null && index != null) {
            logList.animateScrollToItem(index)
            // This runs only after the scroll animation completes, because animateScrollToItem
            // suspends until then; if the scroll is cancelled, the event stays pending.
            viewModel.eventRevealed(eventId)
        }
    }
}
