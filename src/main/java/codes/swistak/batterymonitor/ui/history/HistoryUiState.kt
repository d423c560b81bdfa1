/*
 * The state of the history section: the chosen range with its label, the records of that range
 * loaded so far (newest first) and whether more follow, the chart model of the range and the
 * metric it shows, the selected record (by id, with the time the chart marks) and an event waiting
 * to be scrolled into view, the saved list position, and the flags of a running batch operation,
 * its error message and the document operation waiting for its file.
 */
package codes.swistak.batterymonitor.ui.history

import codes.swistak.batterymonitor.logs.HistoryChartModel
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryRangeState
import codes.swistak.batterymonitor.logs.HistoryRecord

internal data class HistoryUiState(
    val range: HistoryRangeState,
    val rangeLabel: String,
    val records: List<HistoryRecord> = emptyList(),
    val hasMore: Boolean = false,
    val chart: HistoryChartModel? = null,
    val chartMetric: HistoryMetric = HistoryMetric.LEVEL,
    val selectedPointId: Long? = null,
    val selectedTime: Long? = null,
    val selectedDuration: Long? = null,
    val eventToReveal: Long? = null,
    val loading: Boolean = false,
    val error: Boolean = false,
    val twoPane: Boolean = false,
    val scrollIndex: Int = 0,
    val scrollOffset: Int = 0,
    val scrollCommand: Long = 0,
    val isBatchOperationRunning: Boolean = false,
    val errorMessage: String? = null,
    val pendingOperation: HistoryOperation? = null,
) {
    val selectedRecord: HistoryRecord? get() = records.firstOrNull { it.id == selectedPointId }
}
