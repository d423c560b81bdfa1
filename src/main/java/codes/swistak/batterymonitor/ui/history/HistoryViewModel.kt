/*
 * Holds the history section's state and runs its queries. refresh bumps queryGeneration, cancels
 * the running query and publishes the new chart and first page only while its generation is
 * still the current one; the preset ranges ("1h" … "7d") are moved to end now on every refresh and
 * "all" follows the stored history. Later pages load from the last record shown. Selecting a chart
 * point selects the record nearest to it, loading pages until that record is in the list, and asks
 * for it to be revealed. Delete, import and export run as batch operations (runOperation) that
 * reload the list when they change it.
 */
package codes.swistak.batterymonitor.ui.history

import android.app.Application
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.devicebackup.LogImportMode
import codes.swistak.batterymonitor.logs.HistoryExportRequest
import codes.swistak.batterymonitor.logs.HistoryKey
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryRangeState
import codes.swistak.batterymonitor.logs.HistoryRecord
import codes.swistak.batterymonitor.logs.LogsRepository
import codes.swistak.batterymonitor.logs.exportHistory
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class HistoryViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = LogsRepository(application)
    internal val mutable = MutableStateFlow(HistoryUiState(HistoryRangeState.lastHours(24, HistoryClock()), "24h"))
    val state: StateFlow<HistoryUiState> = mutable.asStateFlow()

    /** Bumped by every refresh; results of an older generation are dropped. */
    internal var queryGeneration = 0L
        private set
    private var query: Job? = null
    private var appliedRevision: Long? = null

    init {
        refresh(preserveScroll = false)
    }

    fun range(range: HistoryRangeState, label: String) {
        mutable.update { it.copy(range = range, rangeLabel = label) }
        refresh(null, false, preserveScroll = false)
    }

    fun chartMetric(metric: HistoryMetric) {
        mutable.update { it.copy(chartMetric = metric) }
    }

    /** A deep link: the last [hours] hours, with [metric] on the chart when it names one. */
    fun open(hours: Int, metric: HistoryMetric?) {
        val label = presetHours.entries.firstOrNull { it.value == hours }?.key ?: "custom"
        if (metric != null) chartMetric(metric)
        range(HistoryRangeState.lastHours(hours, HistoryClock()), label)
    }

    /**
     * Reloads the chart and the first page. With [revealId], pages load until that record is in
     * the list and it is then revealed; without [keepSelection] the selection is dropped; without
     * [preserveScroll] the list goes back to its top.
     */
    fun refresh(revealId: Long? = null, keepSelection: Boolean = true, preserveScroll: Boolean = true) {
        queryGeneration += 1
        val generation = queryGeneration
        query?.cancel()
        mutable.update {
            it.copy(
                loading = true,
                error = false,
                selectedPointId = it.selectedPointId.takeIf { keepSelection },
                selectedTime = it.selectedTime.takeIf { keepSelection },
                scrollIndex = if (preserveScroll) it.scrollIndex else 0,
                scrollOffset = if (preserveScroll) it.scrollOffset else 0,
                scrollCommand = it.scrollCommand + if (preserveScroll) 0 else 1,
            )
        }
        query = viewModelScope.launch {
            try {
                val current = mutable.value
                val range = liveRange(current.range, current.rangeLabel)
                val revision = repository.historyChanges(null, null).revision
                val chart = repository.chart(range)
                var records = page(range, null)
                while (revealId != null && records.records.none { it.id == revealId } && records.hasMore &&
                    records.records.size < 128 * 50
                ) {
                    val next = page(range, records.records.last().key)
                    records = PageResult(records.records + next.records, next.hasMore)
                }
                if (generation != queryGeneration) return@launch
                appliedRevision = revision
                mutable.update {
                    it.copy(
                        range = range,
                        records = records.records,
                        hasMore = records.hasMore,
                        chart = chart,
                        loading = false,
                        selectedPointId = revealId ?: it.selectedPointId,
                        eventToReveal = revealId ?: it.eventToReveal,
                    )
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                if (generation == queryGeneration) mutable.update { it.copy(loading = false, error = true) }
            }
        }
    }

    /** Appends the next page after the last record shown. */
    fun loadMore() {
        val current = mutable.value
        if (current.loading || !current.hasMore) return
        val anchor = current.records.lastOrNull()?.key ?: return
        val generation = queryGeneration
        viewModelScope.launch {
            try {
                val next = page(current.range, anchor)
                if (generation != queryGeneration || mutable.value.records.lastOrNull()?.key != anchor) return@launch
                mutable.update { it.copy(records = it.records + next.records, hasMore = next.hasMore) }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                mutable.update { it.copy(error = true) }
            }
        }
    }

    /** Reloads when the log changed within the range since the list was loaded. */
    fun historyChanged() {
        val generation = queryGeneration
        viewModelScope.launch {
            try {
                val current = mutable.value
                val changes = repository.historyChanges(appliedRevision, liveRange(current.range, current.rangeLabel))
                if (changes.affectsRange) refreshIfCurrent(generation) else appliedRevision = changes.revision
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                refreshIfCurrent(generation)
            }
        }
    }

    /** The chart's point at [timeMs] (or none): selects the record nearest to it and reveals it. */
    fun selectPoint(timeMs: Long?) {
        val current = mutable.value
        if (timeMs == null) {
            mutable.update { it.copy(selectedPointId = null, selectedTime = null, selectedDuration = null) }
            return
        }
        val key = current.chart?.series?.values?.flatMap { series -> series.points.map { it.key } }
            ?.minByOrNull { kotlin.math.abs(it.time - timeMs) } ?: return
        if (current.records.any { it.id == key.id }) {
            mutable.update { it.copy(selectedTime = key.time, eventToReveal = key.id.takeIf { _ -> it.twoPane }) }
            select(key.id)
        } else {
            mutable.update { it.copy(selectedTime = key.time) }
            refresh(revealId = key.id)
            select(key.id)
            val loading = query
            viewModelScope.launch {
                loading?.join()
                if (mutable.value.selectedPointId == key.id) select(key.id)
            }
        }
    }

    /** Selects the record with [id] and looks up how long its state had lasted. */
    fun select(id: Long?) {
        mutable.update { it.copy(selectedPointId = id, selectedDuration = null, selectedTime = it.records.firstOrNull { r -> r.id == id }?.record?.time ?: it.selectedTime) }
        val record = mutable.value.selectedRecord ?: return
        viewModelScope.launch {
            val duration = try {
                repository.duration(record)
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                null
            }
            mutable.update { if (it.selectedPointId == record.id) it.copy(selectedDuration = duration) else it }
        }
    }

    fun eventRevealed(id: Long) {
        mutable.update { if (it.eventToReveal == id) it.copy(eventToReveal = null) else it }
    }

    fun twoPane(twoPane: Boolean) {
        mutable.update { it.copy(twoPane = twoPane) }
    }

    fun scroll(position: Int, offset: Int) {
        mutable.update { it.copy(scrollIndex = position, scrollOffset = offset) }
    }

    fun acknowledgeImportError() {
        mutable.update { it.copy(errorMessage = null) }
    }

    /** Remembers the document operation while its picker is open. */
    fun pending(operation: HistoryOperation?) {
        mutable.update { it.copy(pendingOperation = operation) }
    }

    /** Deletes the records of the shown range. */
    fun delete() {
        val range = mutable.value.range
        runBatch(reload = true, done = R.string.history_deleted, failed = R.string.history_delete_failed) {
            repository.delete(range)
        }
    }

    /** Exports the records of the shown range to [uri] in the pending operation's format. */
    fun export(uri: Uri) {
        val format = mutable.value.pendingOperation?.exportFormat ?: return
        val range = mutable.value.range
        val request = HistoryExportRequest(range.start - 1, range.exportThrough, format, append = false, advanceWatermark = false)
        runBatch(reload = false, done = R.string.history_exported, failed = R.string.history_export_failed) {
            exportHistory(getApplication(), uri, request)
        }
    }

    /** Adds the logs of a device-data backup (JSON) or a CSV log at [uri] to the history. */
    fun import(uri: Uri) {
        val json = mutable.value.pendingOperation == HistoryOperation.IMPORT_JSON
        val restoreError = Ref.ObjectRef<String?>()
        val partialRestore = Ref.BooleanRef()
        runBatch(reload = true, done = R.string.history_imported, failed = null, restoreError = restoreError) {
            importLogs(json, uri, restoreError, LogImportMode.APPEND, partialRestore)
        }
    }

    private fun runBatch(
        reload: Boolean,
        done: Int,
        failed: Int?,
        restoreError: Ref.ObjectRef<String?>? = null,
        block: suspend () -> Unit,
    ) {
        mutable.update { it.copy(isBatchOperationRunning = true) }
        viewModelScope.launch {
            runOperation(block, { success ->
                val application = getApplication<Application>()
                if (success) {
                    mutable.update { it.copy(pendingOperation = null) }
                    Toast.makeText(application, done, Toast.LENGTH_SHORT).show()
                } else if (failed != null) {
                    Toast.makeText(application, failed, Toast.LENGTH_LONG).show()
                } else {
                    // Import errors stay on screen until acknowledged.
                    val message = restoreError?.element ?: application.getString(R.string.history_import_failed)
                    mutable.update { it.copy(errorMessage = message) }
                }
            }, reload)
        }
    }

    private class PageResult(val records: List<HistoryRecord>, val hasMore: Boolean)

    /** One page of 128 records, newest first, after [anchor]; a 129th record says more follow. */
    private suspend fun page(range: HistoryRangeState, anchor: HistoryKey?): PageResult {
        val rows = repository.page(range, emptySet(), ascending = false, anchor = anchor)
        return PageResult(rows.take(128), rows.size > 128)
    }

    /** Presets end now; "all" spans the stored history; other ranges stay as chosen. */
    private suspend fun liveRange(range: HistoryRangeState, label: String): HistoryRangeState =
        presetHours[label]?.let { HistoryRangeState.lastHours(it, HistoryClock()) }
            ?: if (label == "all") repository.historyRange() ?: HistoryRangeState(0L, 1L) else range

    private companion object {
        /** The preset ranges that end now: label to hours. */
        val presetHours = mapOf("1h" to 1, "6h" to 6, "24h" to 24, "72h" to 72, "7d" to 7 * 24)
    }
}
