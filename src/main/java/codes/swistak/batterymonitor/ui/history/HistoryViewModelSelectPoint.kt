/*
 * Refreshes only if the captured selection generation still equals queryGeneration.
 */
package codes.swistak.batterymonitor.ui.history

private suspend fun HistoryViewModel.refreshIfCurrent(selectionGeneration: Long) {
    if (selectionGeneration == queryGeneration) {
        refresh()
    }
}
