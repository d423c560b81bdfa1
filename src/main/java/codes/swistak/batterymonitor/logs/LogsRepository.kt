/*
 * Gives the battery log history store a suspend API. Every call moves to the IO dispatcher, opens
 * a new LogDatabase on the application context, runs one query or delete, and closes it through
 * use. Chart and bounds builders read records inside readHistory's callback and check for
 * cancellation on each record, so cancelling the coroutine stops long scans. Calls share no state
 * beyond the application context and the gap threshold read from it.
 */
package codes.swistak.batterymonitor.logs

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class LogsRepository(context: Context) {
    /**
     * Keeps the application context instead of the caller's, so the repository never holds on to a
     * shorter-lived context.
     */
    private val appContext = context.applicationContext
    /**
     * Read again on every access, so chart's default picks up the current setting at call time.
     */
    val chartGapMillis: Long? get() = readChartGapThresholdMillis(appContext)

    suspend fun historyChanges(after: Long?, currentRange: HistoryRangeState?) = withContext(Dispatchers.IO) {
        LogDatabase(appContext).use { database -> database.historyChanges(after, currentRange) }
    }

    suspend fun chart(
        state: HistoryRangeState,
        key: HistoryKey? = null,
        metrics: Collection<HistoryMetric> = HistoryMetric.entries,
        gapMillis: Long? = chartGapMillis,
    ) = withContext(Dispatchers.IO) {
        // Captured before entering readHistory's callback so that the ensureActive call for each
        // record can reach it.
        val context = coroutineContext
        LogDatabase(appContext).use { database ->
            database.readHistory(historyQuery(state)) { records ->
                historyChart(state, records.onEach { context.ensureActive() }, key, metrics, gapMillis)
            }
        }
    }

    suspend fun detailedCharts(
        range: HistoryRangeState,
        metrics: List<HistoryMetric>,
        viewport: HistoryRangeState,
        pixelWidth: Int,
        gapMillis: Long?,
    ) = withContext(Dispatchers.IO) {
        // The viewport must lie inside the range, or an IllegalArgumentException is thrown before
        // any database work.
        require(viewport.start >= range.start && viewport.end <= range.end)
        val context = coroutineContext
        // Fetches the newest record before the viewport (descending, limit 1) and the oldest after
        // it, so lines can run to the window edges. For range 0–100 and viewport 20–80, it queries
        // 0–20 and 80–100. A side is skipped when the viewport touches that end of the range.
        LogDatabase(appContext).use { database ->
            val before = if (viewport.start > range.start) database.readHistory(
                historyQuery(HistoryRangeState(range.start, viewport.start), resultLimit = 1, ascending = false),
            ) { it.firstOrNull() } else null
            // Checks for cancellation between the separate queries.
            coroutineContext.ensureActive()
            val after = if (viewport.end < range.end) database.readHistory(
                historyQuery(HistoryRangeState(viewport.end, range.end), resultLimit = 1),
            ) { it.firstOrNull() } else null
            coroutineContext.ensureActive()
            database.readHistory(historyQuery(viewport)) { visible ->
                val records = sequence {
                    if (before != null) yield(before)
                    yieldAll(visible)
                    if (after != null) yield(after)
                }
                detailedHistoryCharts(
                    range,
                    viewport,
                    metrics,
                    pixelWidth,
                    records.onEach { context.ensureActive() },
                    gapMillis,
                )
            }
        }
    }

    suspend fun detailedBounds(range: HistoryRangeState, metrics: List<HistoryMetric>) = withContext(Dispatchers.IO) {
        val context = coroutineContext
        LogDatabase(appContext).use { database ->
            database.readHistory(historyQuery(range)) { records ->
                detailedHistoryBounds(metrics, records.onEach { context.ensureActive() })
            }
        }
    }

    suspend fun historyRange() = withContext(Dispatchers.IO) {
        LogDatabase(appContext).use { it.retainedHistoryRange() }
    }

    suspend fun detailedSelection(key: HistoryKey) = withContext(Dispatchers.IO) {
        LogDatabase(appContext).use { database ->
            database.readHistory(
                HistoryQuery(
                    "SELECT _id, status, charge, time, temperature, voltage, current, remaining_charge_uah " +
                        "FROM logs WHERE _id = ? AND time = ?",
                    arrayOf(key.id.toString(), key.time.toString()),
                ),
            ) { it.firstOrNull() }
        }
    }

    suspend fun page(
        state: HistoryRangeState,
        filters: Set<HistoryFilter>,
        ascending: Boolean,
        anchor: HistoryKey?,
        backwards: Boolean = false,
        includeAnchor: Boolean = false,
        revealedId: Long? = null,
    ) = withContext(Dispatchers.IO) {
        // ascending != backwards flips the sort when paging backwards. With ascending true and
        // backwards true, the query runs descending from the anchor.
        LogDatabase(appContext).use { database ->
            database.readHistory(
                historyQuery(
                    state,
                    filters,
                    ascending = ascending != backwards,
                    anchor = anchor,
                    resultLimit = 129,
                    includeAnchor = includeAnchor,
                    revealedId = revealedId,
                ),
            ) { it.toList() }
        }
    }

    /**
     * Queries from the key in the opposite direction with limit 1, so any() is true when at least
     * one matching record lies before the key.
     */
    suspend fun hasRecordsBefore(state: HistoryRangeState, filters: Set<HistoryFilter>, ascending: Boolean, key: HistoryKey?, revealedId: Long?) = withContext(Dispatchers.IO) {
        LogDatabase(appContext).use { database ->
            database.readHistory(historyQuery(state, filters, !ascending, key, 1, revealedId = revealedId)) { it.any() }
        }
    }

    suspend fun duration(record: HistoryRecord) = withContext(Dispatchers.IO) {
        LogDatabase(appContext).use { it.historyDuration(record) }
    }

    suspend fun delete(state: HistoryRangeState) {
        withContext(Dispatchers.IO) {
            // Throws if the export reports failure, so deleteHistory never runs and the history is
            // kept.
            check(AutoLogExporter.exportBeforeManualLogClearing(appContext)) { "Automatic export failed; history was retained" }
            LogDatabase(appContext).use { it.deleteHistory(state) }
        }
    }
}
