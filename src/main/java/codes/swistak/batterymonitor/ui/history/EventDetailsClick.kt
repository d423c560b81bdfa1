/*
 * A click callback that writes the clicked history entry's id and its record's time into two
 * shared mutable states.
 */
package codes.swistak.batterymonitor.ui.history

import androidx.compose.runtime.MutableState

import codes.swistak.batterymonitor.logs.HistoryRecord

internal class EventDetailsClick(
    private val entry: HistoryRecord,
    private val detailsIdState: MutableState<Long?>,
    private val detailsTimeState: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        // Every click overwrites both values, replacing any earlier selection with this entry's id
        // and time.
        detailsIdState.value = entry.id
        detailsTimeState.value = entry.record.time
    }
}
