/*
 * Collects publish, refresh and history-change requests under one lock, then drains them on one
 * background thread, where each batch becomes a Work object that render turns into RemoteViews.
 * publish first passes the snapshot through WidgetUpdatePolicy, while refresh and historyChanged
 * always enqueue. The worker loop keeps taking batches until no flags, ids or callbacks are left,
 * then clears queued so the next request starts a new drain. The trend cache and persistedSnapshot
 * are touched only on that thread, while latestSnapshot and the pending fields are guarded by
 * lock.
 */
package codes.swistak.batterymonitor.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.SystemClock
import android.util.Log

import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryRangeState
import codes.swistak.batterymonitor.logs.LogDatabase
import codes.swistak.batterymonitor.logs.historyChart
import codes.swistak.batterymonitor.logs.historyQuery
import codes.swistak.batterymonitor.logs.readChartGapThresholdMillis
import codes.swistak.batterymonitor.monitoring.BackgroundServiceWatchdog

import java.util.concurrent.Executors

import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Single background worker for widget preview lookups and RemoteViews updates.
 *
 * - Runs all rendering on one single-thread executor.
 * - Keeps the latest and the last persisted widget snapshot.
 * - Batches refresh, publish and history-change requests until the worker drains them.
 * - Lets the publish policy decide when a new snapshot is pushed to the widgets.
 * - Reads history only when a trend widget needs it, caching the result for 15 minutes.
 */
internal object WidgetUpdateDispatcher {
    /**
     * With one thread, render, trend and previewData never overlap, so trends and
     * persistedSnapshot need no lock.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Coroutine view of the same executor, so previewData suspends onto the worker thread.
     */
    private val dispatcher = executor.asCoroutineDispatcher()
    /**
     * Keeps state across calls and is only called under lock from publish.
     */
    private val policy = WidgetUpdatePolicy()
    private val lock = Any()
    /**
     * Ordered set, so an id requested by several refresh calls renders once per batch.
     */
    private val pendingIds = linkedSetOf<Int>()
    /**
     * Newest snapshot given to publish, even when the policy held it back; previewData reads it
     * and each Work copies it.
     */
    private var latestSnapshot: WidgetSnapshot? = null
    /**
     * Last snapshot written to or read from WidgetSnapshotStore, used to skip rewriting an
     * unchanged snapshot.
     */
    private var persistedSnapshot: WidgetSnapshot? = null
    /**
     * True while a drain task is submitted or running; set and cleared only under lock.
     */
    private var queued = false
    /**
     * Set when every widget of every family must be rendered, not just pendingIds.
     */
    private var allIds = false
    private var pendingHistoryChange = false
    /**
     * Callbacks for the next batch; a batch takes a copy and this field gets a new empty list.
     */
    private var completions = mutableListOf<() -> Unit>()

    /**
     * Keeps the gap threshold used to build the chart, so a changed threshold makes the entry
     * stale.
     */
    private data class CachedTrend(
        val updatedAt: Long,
        val gapMillis: Long?,
        val chart: WidgetTrend,
    )

    /**
     * Keyed by trend hours and metric.
     */
    private val trends = mutableMapOf<Pair<Int, HistoryMetric>, CachedTrend>()

    /** Loads the preview data on the widget executor, away from the caller's thread. */
    suspend fun previewData(
        context: Context,
        trendHours: Int?,
        trendMetric: HistoryMetric,
    ): WidgetPreviewData = withContext(dispatcher) {
        // The unpublished latest snapshot wins over the stored one; trend stays null when
        // trendHours is null.
        WidgetPreviewData(
            snapshot = pendingSnapshot() ?: storedSnapshot(context),
            monitoringEnabled = BackgroundServiceWatchdog.isServiceDesired(context),
            trend = trendHours?.let { trend(context, it to trendMetric) },
        )
    }

    /** Records the snapshot and schedules an update of all widgets when the policy allows it. */
    fun publish(context: Context, snapshot: WidgetSnapshot, force: Boolean) = synchronized(lock) {
        // Stored before the policy check, so previews and later refreshes use this snapshot even
        // when publishing is skipped.
        latestSnapshot = snapshot
        if (!policy.shouldPublish(snapshot, SystemClock.elapsedRealtime(), force)) return@synchronized
        allIds = true
        enqueue(context.applicationContext)
    }

    fun refresh(
        context: Context,
        appWidgetIds: IntArray? = null,
        onComplete: (() -> Unit)? = null,
    ) = synchronized(lock) {
        // A null array means all widgets; given ids are merged into the pending set.
        if (appWidgetIds == null) allIds = true else pendingIds += appWidgetIds.toList()
        // The callback runs after the batch that takes this request, even if rendering fails.
        onComplete?.let(completions::add)
        enqueue(context.applicationContext)
    }

    /** Drops cached trends and re-renders every trend widget in the next drained job. */
    fun historyChanged(context: Context, onComplete: () -> Unit) = synchronized(lock) {
        // Makes the next render re-read every trend widget's history and include all trend
        // widgets.
        pendingHistoryChange = true
        completions.add(onComplete)
        enqueue(context.applicationContext)
    }

    /**
     * Locked because previewData runs on the worker while publish may write latestSnapshot from
     * another thread.
     */
    private fun pendingSnapshot(): WidgetSnapshot? = synchronized(lock) { latestSnapshot }

    /**
     * Caller must hold lock. At most one drain task exists; later requests only add pending state
     * that the running loop picks up.
     */
    private fun enqueue(context: Context) {
        if (queued) return
        queued = true
        executor.execute {
            while (true) {
                val work = synchronized(lock) {
                    // The emptiness check and clearing queued share one lock, so a request made
                    // right after sees queued false and starts a new drain instead of being left
                    // waiting.
                    if (!allIds && !pendingHistoryChange && pendingIds.isEmpty() && completions.isEmpty()) {
                        queued = false
                        return@execute
                    }
                    // Pending state is copied and reset together; requests made during render land
                    // in the next iteration.
                    val nextWork = Work(allIds, pendingIds.toIntArray(), latestSnapshot, pendingHistoryChange, completions.toList())
                    allIds = false
                    pendingIds.clear()
                    pendingHistoryChange = false
                    completions = mutableListOf()
                    nextWork
                }
                try {
                    // Clearing on the worker thread forces trend() to read history again during
                    // this render.
                    if (work.historyChanged) trends.clear()
                    render(context, work)
                } catch (exception: Exception) {
                    Log.w("WidgetDispatcher", "Unable to publish widgets", exception)
                } finally {
                    // Callbacks run whether render succeeds or throws.
                    finishCallbacks(work.completions)
                }
            }
        }
    }

    // Runs every callback; a failing one is reported and the remaining ones still run.
    internal fun finishCallbacks(
        callbacks: List<() -> Unit>,
        onFailure: (Exception) -> Unit = {
            Log.w(
                "WidgetDispatcher", "Widget completion failed", it,
            )
        },
    ) {
        // Callbacks run in list order.
        for (callback in callbacks) {
            try {
                callback()
            } catch (exception: Exception) {
                onFailure(exception)
            }
        }
    }

    private fun render(context: Context, work: Work) {
        val appManager = AppWidgetManager.getInstance(context)
        // A family takes all installed ids of its provider when work.all is set, or when history
        // changed and the family is TREND; otherwise it takes the requested ids. The filter keeps
        // only ids owned by that provider, so requested ids [7, 9], with 7 a trend widget, give
        // TREND [7] and 9 goes to its own family.
        val groups = WidgetFamily.entries.associateWith { family ->
            val provider = ComponentName(context.packageName, family.providerName)
            val ids =
                if (work.all || work.historyChanged && family == WidgetFamily.TREND) appManager.getAppWidgetIds(provider) else work.ids
            ids.filter { appWidgetId -> appManager.getAppWidgetInfo(appWidgetId)?.provider == provider }
        }
        // The circle and full widgets show the running state from the same snapshot while
        // monitoring is wanted; their stopped state is drawn by LegacyWidgetRenderer.renderStopped.
        val legacyIds = LegacyWidgetRenderer.widgetIds(context).filter { work.all || it in work.ids }
        if (legacyIds.isNotEmpty() && BackgroundServiceWatchdog.isServiceDesired(context)) {
            LegacyWidgetRenderer.render(context, work.snapshot ?: storedSnapshot(context), legacyIds.toIntArray())
        }
        // With no widgets to draw, it returns before touching the snapshot store or
        // configurations.
        if (groups.values.all { it.isEmpty() }) return
        val configurationStore = WidgetConfigurationStore(context)
        // Falls back to the stored snapshot when nothing has been published in this process.
        val snapshot = work.snapshot ?: storedSnapshot(context)
        // Only a changed snapshot is written, and it counts as persisted only when write returns
        // true, so a failed write is tried again next batch.
        if (snapshot != null && snapshot != persistedSnapshot) if (WidgetSnapshotStore.INSTANCE.write(
                context,
                snapshot
            )
        ) persistedSnapshot =
            snapshot
        // Read once per batch and shared by all widgets.
        val monitoring = BackgroundServiceWatchdog.isServiceDesired(context)
        // Per-render memo that shadows the cache field, so widgets with the same hours and metric
        // share one lookup.
        val trends = mutableMapOf<Pair<Int, HistoryMetric>, WidgetTrend?>()
        groups.forEach { (family, appWidgetIds) ->
            appWidgetIds.forEach { appWidgetId ->
                try {
                    val configuration = configurationStore.load(appWidgetId, family)
                    val options = appManager.getAppWidgetOptions(appWidgetId)
                    val trend =
                        if (family == WidgetFamily.TREND) {
                            val request = configuration.trendHours to configuration.trendMetric
                            // containsKey rather than a null check, so a null result is kept and
                            // not looked up again for the next widget.
                            if (!trends.containsKey(request)) trends[request] = trend(context, request)
                            trends[request]
                        } else null
                    // Pixel budget for the trend payload, split per size variant below.
                    val widgetPayloadBudget =
                        trend?.let { WidgetTrendChart.payloadPixelBudget(context) }
                    // Each size variant gets its own share of the trend pixel budget through
                    // variantPixelBudget.
                    appManager.updateAppWidget(
                        appWidgetId, WidgetSizes.remoteViews(family, options) { size, sizes ->
                            WidgetRenderer.render(
                                context = context,
                                appWidgetId = appWidgetId,
                                family = family,
                                config = configuration,
                                data = snapshot,
                                width = size.widthDp,
                                height = size.heightDp,
                                trend = trend,
                                monitorEnabled = monitoring,
                                payloadPixelBudget = widgetPayloadBudget?.let { budget ->
                                    WidgetTrendChart.variantPixelBudget(budget, size, sizes)
                                },
                            )
                        })
                } catch (exception: Exception) {
                    // A failure affects only this widget; the rest still update.
                    Log.w("WidgetDispatcher", "Unable to update widget $appWidgetId", exception)
                }
            }
        }
    }

    /**
     * The store is read until one read returns a snapshot; a null result is not cached.
     */
    private fun storedSnapshot(context: Context): WidgetSnapshot? =
        persistedSnapshot ?: WidgetSnapshotStore.INSTANCE.read(context)?.also { persistedSnapshot = it }

    private fun trend(context: Context, request: Pair<Int, HistoryMetric>): WidgetTrend? {
        val (hours, metric) = request
        val now = SystemClock.elapsedRealtime()
        val gap = readChartGapThresholdMillis(context)
        // A hit needs the same gap threshold and an age from 0 to just under 15 minutes: built at
        // 1,000,000 ms, it serves until 1,899,999. A negative age counts as stale.
        trends[request]?.takeIf { it.gapMillis == gap && now - it.updatedAt in 0 until 15 * 60_000L }
            ?.let { return it.chart }
        val range = HistoryRangeState.lastHours(hours)
        // Opened only on a cache miss and closed in finally.
        val database = LogDatabase(context)
        return try {
            val history = database.readHistory(historyQuery(range)) { rows ->
                historyChart(range, rows, metrics = listOf(metric), gapMillis = gap)
            }
            // Only a successful read is cached; a failure returns null and leaves the map
            // unchanged.
            WidgetTrend.fromHistory(history, metric).also { trends[request] = CachedTrend(now, gap, it) }
        } catch (exception: Exception) {
            Log.w("WidgetDispatcher", "Unable to read widget history", exception)
            null
        } finally {
            database.close()
        }
    }

    /**
     * Copy of one drained batch, taken under lock and used outside it.
     */
    private class Work(
        val all: Boolean,
        val ids: IntArray,
        val snapshot: WidgetSnapshot?,
        val historyChanged: Boolean,
        val completions: List<() -> Unit>,
    )
}
