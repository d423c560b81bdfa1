/*
 * Holds the state of a fullscreen history chart as a StateFlow that stays null until initialize
 * runs: one or two metrics, a range with a visible viewport, drawing options and a selected
 * record. Each action copies the current state and, where chart data depends on it, calls load.
 * load cancels the previous query, bumps a generation counter and publishes only results whose
 * generation still matches. A successful load fetches bounds and then chart data, re-reads the
 * selected record and starts a freshness check that may trigger another load. save and initialize
 * round-trip the state through a Bundle under fixed keys.
 */
package codes.swistak.batterymonitor.ui.history

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import codes.swistak.batterymonitor.logs.HistoryKey
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryRangeState
import codes.swistak.batterymonitor.logs.LogsRepository
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FullscreenChartViewModel(
    application: Application
) : AndroidViewModel(application) {
    private val repository = LogsRepository(application)
    /**
     * Null until initialize; every public action returns early while it is null.
     */
    private val mutable = MutableStateFlow<FullscreenChartUiState?>(null)
    internal val state: StateFlow<FullscreenChartUiState?> = mutable.asStateFlow()

    private var query: Job? = null
    /**
     * Width passed to chart queries; defaults to 800 until a viewport call supplies one, which is
     * clamped to 64..4096.
     */
    private var pixelWidth = 800
    // Bumped on every load so that results of superseded requests are dropped.
    private var generation = 0L
    /**
     * Makes the next load drop cached bounds and fetch them again; set by refresh and after
     * failures, cleared once the current generation's bounds arrive.
     */
    private var boundsStale = true
    /**
     * Revision from the last applied load, passed as "after" to historyChanges; reset to null
     * after any failure.
     */
    private var appliedRevision: Long? = null
    /**
     * Gap used by the charts now shown; historyChanged reloads when the repository's value differs
     * from it.
     */
    private var appliedChartGapMillis: Long? = null
    /**
     * Each of these jobs is cancelled before its replacement is launched, so at most one freshness
     * check and one selection fetch run at a time.
     */
    private var freshness: Job? = null
    private var selectionQuery: Job? = null

    /**
     * Runs only once, because later calls return while state exists. Saved values override the
     * arguments, and each missing or unknown entry falls back to the argument or a default.
     */
    fun initialize(
        metric: HistoryMetric,
        range: HistoryRangeState,
        rangeLabel: String,
        savedState: Bundle?
    ) {
        if (mutable.value != null) return
        // Needs 0 <= start < end; a saved start 10 with end 5 gives null and the range argument is
        // used.
        val restoredRange = savedState?.validRange("start", "end") ?: range
        val restoredMetric = savedState?.getString("metric")
            ?.let { name ->
                HistoryMetric.entries.firstOrNull { entry -> entry.name == name }
            } ?: metric
        // Dropped when unknown or equal to the primary metric, so both series never show the same
        // metric.
        val restoredComparison = savedState?.getString("comparison")?.let { name ->
            HistoryMetric.entries.firstOrNull { entry ->
                entry.name == name && entry != restoredMetric
            }
        }
        // Restored only when selectedId is present, the key that save writes only for a selection.
        val restoredSelection = savedState
            ?.takeIf { it.containsKey("selectedId") }
            ?.let {
                HistoryKey(
                    it.getLong("selectedTime"),
                    it.getLong("selectedId")
                )
            }
        val restoredLabel = savedState?.getString("label") ?: rangeLabel
        // Falls back to the whole range, then boundedChartViewport keeps it within the range.
        val restoredViewport =
            savedState?.validRange("visibleStart", "visibleEnd") ?: restoredRange
        val boundedViewport = boundedChartViewport(
            range = restoredRange,
            desiredViewport = restoredViewport
        )
        val restoredScale = savedState?.getString("scale")?.let { name ->
            ChartScaleMode.entries.firstOrNull { entry -> entry.name == name }
        } ?: ChartScaleMode.AUTOMATIC
        val restoredStyle = savedState?.getString("style")?.let { name ->
            ChartDrawingStyle.entries.firstOrNull { entry -> entry.name == name }
        } ?: ChartDrawingStyle.CONNECTED
        val restoredValueScale = savedState?.getString("valueScale")?.let { name ->
            ChartValueScale.entries.firstOrNull { entry -> entry.name == name }
        } ?: ChartValueScale.LINEAR
        // Kept only with a selection and only if it names one of the two shown metrics; otherwise
        // null.
        val restoredMetricDetail = restoredSelection?.let {
            val saved = savedState?.getString("selectedMetric")
            listOfNotNull(restoredMetric, restoredComparison)
                .firstOrNull { metric -> metric.name == saved }
        }
        mutable.value = FullscreenChartUiState(
            range = restoredRange,
            rangeLabel = restoredLabel,
            metric = restoredMetric,
            comparison = restoredComparison,
            viewport = boundedViewport,
            scaleMode = restoredScale,
            selectedKey = restoredSelection,
            style = restoredStyle,
            valueScale = restoredValueScale,
            selectedMetric = restoredMetricDetail
        )
        // Starts the first load with bounds forced.
        refresh()
    }

    fun metric(metric: HistoryMetric) {
        val current = mutable.value ?: return
        if (current.metric == metric) return
        mutable.value = current.withMetric(metric)
        // Reloads at once, without the debounce used for viewport changes.
        load(debounce = false)
    }

    fun comparison(metric: HistoryMetric?) {
        val current = mutable.value ?: return
        val next = current.withComparison(metric)
        // The whole state is compared after withComparison, so an unchanged result skips the
        // reload.
        if (next == current) return
        mutable.value = next
        load(debounce = false)
    }

    fun range(range: HistoryRangeState, label: String) {
        val current = mutable.value ?: return
        // Resets the viewport to the full range, clears the selection, charts and bounds, and
        // advances viewportCommand so views holding an older command stop reporting.
        mutable.value = current.copy(
            range = range,
            rangeLabel = label,
            viewport = range,
            selectedKey = null,
            charts = emptyMap(),
            boundsByMetric = emptyMap(),
            selectedRecord = null,
            viewportCommand = current.viewportCommand + 1L,
            selectedMetric = null
        )
        refresh()
    }

    /**
     * User-driven change; advances viewportCommand.
     */
    fun viewport(viewport: HistoryRangeState, pixelWidth: Int) {
        if (mutable.value != null) {
            updateViewport(viewport, pixelWidth, advanceCommand = true)
        }
    }

    /**
     * A report from the chart, applied only when it carries the current viewportCommand. If
     * command 3 was issued and a report still carries 2, it is dropped.
     */
    fun observeViewport(
        viewport: HistoryRangeState,
        pixelWidth: Int,
        sourceCommand: Long
    ) {
        val current = mutable.value
        if (current?.viewportCommand == sourceCommand) {
            updateViewport(viewport, pixelWidth, advanceCommand = false)
        }
    }

    private fun updateViewport(
        viewport: HistoryRangeState,
        pixelWidth: Int,
        advanceCommand: Boolean
    ) {
        val current = mutable.value ?: return
        val bounded = boundedChartViewport(current.range, viewport)
        // 20 becomes 64 and 10000 becomes 4096.
        val nextPixelWidth = pixelWidth.coerceIn(64, 4_096)
        // Neither viewport nor width changed, so no query runs.
        if (current.viewport == bounded && nextPixelWidth == this.pixelWidth) return
        this.pixelWidth = nextPixelWidth
        mutable.value = current.copy(
            viewport = bounded,
            viewportCommand = current.viewportCommand + if (advanceCommand) 1L else 0L
        )
        // Debounced by 120 ms; each call cancels the previous query, so a fast pan ends in one
        // fetch.
        load(debounce = true)
    }

    /**
     * Scale, style and value scale only change drawing, so no reload.
     */
    fun scale(mode: ChartScaleMode) {
        val current = mutable.value ?: return
        mutable.value = current.copy(scaleMode = mode)
    }

    fun style(style: ChartDrawingStyle) {
        val current = mutable.value ?: return
        mutable.value = current.copy(style = style)
    }

    fun valueScale(scale: ChartValueScale) {
        val current = mutable.value ?: return
        mutable.value = current.copy(valueScale = scale)
    }

    fun select(key: HistoryKey?, metric: HistoryMetric?) {
        val current = mutable.value ?: return
        // Ignores metrics that are not shown; clearing the key also clears the metric, and the
        // record stays null until loadSelection fills it.
        if (metric != null && metric !in current.metrics) return
        mutable.value = current.copy(
            selectedKey = key,
            selectedRecord = null,
            selectedMetric = if (key == null) null else metric
        )
        loadSelection(key)
    }

    fun refresh() {
        boundsStale = true
        load(debounce = false, refreshBounds = true)
    }

    private fun load(debounce: Boolean, refreshBounds: Boolean = false) {
        val current = mutable.value ?: return
        // With stale bounds the request carries an empty map, which fails the reuse check below
        // and fetches bounds again.
        val request = if (refreshBounds || boundsStale) {
            current.copy(boundsByMetric = emptyMap())
        } else {
            current
        }
        query?.cancel()
        // Results are published only when generation still equals expected, so a newer load
        // supersedes this one.
        generation += 1
        val expected = generation
        // Snapshot taken so a width change during the debounce does not alter this request.
        val pixels = pixelWidth
        mutable.value = current.copy(loading = true, error = false)
        query = viewModelScope.launch {
            try {
                if (debounce) delay(120.milliseconds)
                // The "all" range passes null instead of a range.
                val changes = repository.historyChanges(
                    after = appliedRevision,
                    currentRange = if (request.rangeLabel == "all") null else request.range
                )
                val revision = changes.revision
                val refreshedRequest =
                    if (changes.affectsRange) {
                        request.copy(boundsByMetric = emptyMap())
                    } else {
                        request
                    }
                // The "all" range follows the stored history, so its bounds are re-read.
                val requestRange = if (refreshedRequest.rangeLabel == "all") {
                    // Falls back to 0..1 when historyRange returns null.
                    val live = repository.historyRange() ?: HistoryRangeState(0L, 1L)
                    if (live == refreshedRequest.range) {
                        refreshedRequest
                    } else {
                        refreshedRequest.copy(
                            range = live,
                            viewport = if (refreshedRequest.viewport == refreshedRequest.range) {
                                live
                            } else {
                                boundedChartViewport(live, refreshedRequest.viewport)
                            },
                            charts = emptyMap(),
                            boundsByMetric = emptyMap()
                        )
                    }
                } else {
                    refreshedRequest
                }
                val metrics = requestRange.metrics
                val fetchedBounds =
                    if (metrics.all { it in requestRange.boundsByMetric }) {
                        requestRange.boundsByMetric.filterKeys { it in metrics }
                    } else {
                        repository.detailedBounds(requestRange.range, metrics)
                    }
                // Cancelled or superseded loads stop here without publishing.
                ensureActive()
                if (expected == generation) {
                    boundsStale = false
                    // Bounds go out before chart data so they show while charts load. update
                    // applies them to the latest state, keeping concurrent UI changes.
                    mutable.update { latest -> latest?.copy(boundsByMetric = fetchedBounds) }
                }
                // Read once and recorded after success so historyChanged can notice a later
                // change.
                val universalGapMillis = repository.chartGapMillis
                val chartData = repository.detailedCharts(
                    range = requestRange.range,
                    metrics = metrics,
                    viewport = requestRange.viewport,
                    pixelWidth = pixels,
                    gapMillis = universalGapMillis
                )
                ensureActive()
                if (expected == generation) {
                    appliedRevision = revision
                    appliedChartGapMillis = universalGapMillis
                    mutable.update { latest ->
                        latest?.copy(
                            range = requestRange.range,
                            viewport = requestRange.viewport,
                            charts = chartData,
                            boundsByMetric = fetchedBounds,
                            loading = false
                        )
                    }
                    // The selection is re-read against the new data, then a freshness check is
                    // started.
                    loadSelection(mutable.value?.selectedKey)
                    historyChanged()
                }
            } catch (cause: CancellationException) {
                // Rethrown so cancellation is not handled as a failure below.
                throw cause
            } catch (_: Exception) {
                // Clears the revision and marks bounds stale so the next load starts from scratch.
                if (expected == generation) {
                    appliedRevision = null
                    boundsStale = true
                    mutable.update {
                        it?.copy(loading = false, error = true)
                    }
                }
            }
        }
    }

    // Checks, after the running load, whether the history changed since the applied revision.
    fun historyChanged() {
        // Any earlier check is cancelled; this one runs against the generation current now.
        freshness?.cancel()
        val expected = generation
        freshness = viewModelScope.launch {
            // Waits for the running query, then gives up if a newer load began meanwhile.
            query?.join()
            if (expected != generation) return@launch
            val current = mutable.value ?: return@launch
            try {
                val currentRange = if (current.rangeLabel == "all") null else current.range
                val changes = repository.historyChanges(appliedRevision, currentRange)
                if (expected != generation) return@launch
                // Changes in range lead to a full refresh. With charts shown and a changed gap,
                // load runs without forcing bounds. Otherwise the revision is recorded and a
                // leftover error flag is cleared.
                if (changes.affectsRange) {
                    refresh()
                } else if (
                    current.charts.isNotEmpty() &&
                    appliedChartGapMillis != repository.chartGapMillis
                ) {
                    load(debounce = false)
                } else {
                    appliedRevision = changes.revision
                    if (mutable.value?.error == true) {
                        mutable.update { it?.copy(error = false) }
                    }
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // Same reset as a failed load, also ending the loading flag.
                if (expected == generation) {
                    appliedRevision = null
                    boundsStale = true
                    mutable.update { it?.copy(loading = false, error = true) }
                }
            }
        }
    }

    private fun loadSelection(key: HistoryKey?) {
        // The previous fetch is cancelled even when the key is null, so a stale record cannot
        // arrive after deselection.
        selectionQuery?.cancel()
        if (key == null) {
            return
        }
        selectionQuery = viewModelScope.launch {
            val record = try {
                repository.detailedSelection(key)
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // Fetch errors leave the state as it is.
                return@launch
            }
            try {
                val current = mutable.value ?: return@launch
                // Applied only if the selection did not change meanwhile; a null record clears the
                // selection and its metric.
                if (current.selectedKey == key) {
                    mutable.value = current.copy(
                        selectedKey = current.selectedKey.takeIf { record != null },
                        selectedRecord = record,
                        selectedMetric = current.selectedMetric
                            .takeIf { record != null }
                    )
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Returns an empty bundle before initialize; initialize then uses its arguments.
     */
    fun save(): Bundle = Bundle().also { bundle ->
        val state = mutable.value ?: return@also
        bundle.putLong("start", state.range.start)
        bundle.putLong("end", state.range.end)
        bundle.putString("label", state.rangeLabel)
        bundle.putString("metric", state.metric.name)
        bundle.putString("comparison", state.comparison?.name)
        bundle.putLong("visibleStart", state.viewport.start)
        bundle.putLong("visibleEnd", state.viewport.end)
        bundle.putString("scale", state.scaleMode.name)
        bundle.putString("style", state.style.name)
        bundle.putString("valueScale", state.valueScale.name)
        // Selection keys are written only with a selection; selectedMetric may be null, which
        // restores as no metric.
        state.selectedKey?.let { key ->
            bundle.putLong("selectedId", key.id)
            bundle.putLong("selectedTime", key.time)
            bundle.putString("selectedMetric", state.selectedMetric?.name)
        }
    }

    private fun Bundle.validRange(startKey: String, endKey: String): HistoryRangeState? {
        // Missing keys read as -1 and fail the check, giving null.
        val start = getLong(startKey, -1L)
        val end = getLong(endKey, -1L)
        return if (start in 0L..<end) HistoryRangeState(start, end) else null
    }
}
