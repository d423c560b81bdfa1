/*
 * Refreshes only if the captured selection generation still equals queryGeneration.
 */
package codes.swistak.batterymonitor.ui.history

internal suspend fun HistoryViewModel.refreshIfCurrent(selectionGeneration: Long) {
    if (selectionGeneration == queryGeneration) {
        refresh()
    }
}
