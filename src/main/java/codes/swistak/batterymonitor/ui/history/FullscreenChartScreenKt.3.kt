/*
 * Keeps a fullscreen MPAndroidChart line chart in step with Compose state and turns user
 * navigation into viewport requests. applyChartSettings restyles axes and data sets on each
 * update. It decides whether a new viewport must be applied by comparing the current inputs with
 * the "applied" snapshots it stored last time. The navigation helpers (zoom, move, fit, pan, step)
 * first call stopNativeMotion and then bump requestCounter, so the next applyChartSettings call
 * sees a pending request. The FullscreenChartMotion flags and revision, plus the MutableState
 * holders owned by the caller, are the state these functions share.
 */
package codes.swistak.batterymonitor.ui.history

import android.graphics.Color
import android.graphics.Typeface
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.toArgb
import codes.swistak.batterymonitor.logs.DetailedHistoryChartModel
import codes.swistak.batterymonitor.logs.DetailedHistoryTimeAxis
import codes.swistak.batterymonitor.logs.HistoryKey
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryPoint
import codes.swistak.batterymonitor.logs.HistoryRangeState
import codes.swistak.batterymonitor.logs.historyObservationValue
import codes.swistak.batterymonitor.ui.components.HistoryChartScale
import codes.swistak.batterymonitor.ui.components.historyValue
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.compose.ChartState
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.BarLineChartTouchListener
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.min

/** Applies the chart settings, the viewport and the selection highlight on each chart update. */
internal fun applyChartSettings(
    chart: LineChart,
    state: FullscreenChartMotion,
    ui: FullscreenChartUiState,
    range: HistoryRangeState,
    lineData: LineData?,
    chartScales: Map<HistoryMetric, HistoryChartScale>,
    colors: ColorScheme,
    timeAxis: DetailedHistoryTimeAxis,
    typeface: Typeface,
    axisTextPx: Float,
    lineWidthPx: Float,
    activeMetrics: List<HistoryMetric>,
    eventMarkers: Map<Int, List<Long>>,
    appliedCommand: MutableLongState,
    appliedRequest: MutableIntState,
    requestCounter: MutableIntState,
    pendingAutoFit: MutableState<Boolean>,
    appliedRange: MutableState<HistoryRangeState?>,
    appliedLineData: MutableState<LineData?>,
    appliedScales: MutableState<Map<HistoryMetric, HistoryChartScale>?>,
    pendingPreserveViewport: MutableState<HistoryRangeState?>,
    pendingTopY: MutableState<Float?>,
    dragState: State<(HistoryKey?, HistoryMetric?) -> Unit>,
    chartWidthPx: MutableIntState,
    timestampFormatter: DateTimeFormatter,
    showUnits: Boolean,
    labelDecimals: Int,
    chartValueScale: ChartValueScale,
    localizedLocale: Locale,
    appliedViewport: MutableState<HistoryRangeState?>,
) {
    // While a native gesture or fling is active the whole update is skipped, so the chart's own
    // motion is not overwritten; stopNativeMotion clears the flag, and a later update then applies
    // everything.
    if (state.active) return

    // A request is pending when either the UI's viewportCommand or the local requestCounter
    // differs from the values recorded at the last successful apply.
    val viewportRequested = appliedCommand.longValue != ui.viewportCommand ||
        appliedRequest.intValue != requestCounter.intValue
    val rangeChanged = if (viewportRequested) {
        // A requested viewport that spills outside the loaded range is deferred. Auto-fit is
        // cancelled and nothing is recorded, so the request stays pending and is retried once the
        // range covers it. For example, a viewport ending at 1000 against a range ending at 900
        // returns here.
        if (ui.viewport.start < range.start || ui.viewport.end > range.end) {
            pendingAutoFit.value = false
            return
        }
        true
    } else {
        // With no request, a reapply is needed only for a changed range or scales (by equality) or
        // a different LineData instance (by identity, so mutating the same object does not count).
        appliedRange.value != range ||
            appliedLineData.value !== lineData ||
            appliedScales.value != chartScales
    }
    // When data changes by itself while auto-fit is pending, the view the user already sees is
    // kept. The pending viewport is tried first, then the window currently visible in the chart
    // measured against the previous range, then ui.viewport.
    val preserveViewport = !viewportRequested && pendingAutoFit.value
    val effectiveViewport = if (preserveViewport) {
        pendingPreserveViewport.value
            ?: appliedRange.value?.let { previous -> fullscreenVisibleViewport(chart, previous, ui.range) }
            ?: ui.viewport
    } else {
        ui.viewport
    }
    // In manual scale mode the current top Y is captured before the reset, so the deferred
    // viewport update can restore the vertical position.
    if (rangeChanged && pendingAutoFit.value && ui.scaleMode == ChartScaleMode.MANUAL) {
        pendingTopY.value = fullscreenChartTopY(chart)
    }
    val preservedTopY = pendingTopY.value
    if (rangeChanged) {
        pendingAutoFit.value = false
    }

    chart.setBackgroundColor(colors.background.toArgb())
    chart.setDragXEnabled(true)
    // Vertical drag and zoom are only allowed in manual mode; otherwise the Y axes stay pinned to
    // the scale bounds set below.
    chart.setDragYEnabled(ui.scaleMode == ChartScaleMode.MANUAL)
    chart.setScaleYEnabled(ui.scaleMode == ChartScaleMode.MANUAL)
    chart.setAutoScaleMinMaxEnabled(false)
    // The listener is recreated on every update so it captures the current metric list and drag
    // state.
    chart.setOnChartValueSelectedListener(FullscreenChartValueListener(
        chart,
        activeMetrics,
        pendingAutoFit,
        dragState
    ))

    chart.xAxis.apply {
        axisMinimum = 0f
        // X values are offsets on timeAxis starting at 0. The maximum is kept above zero so the
        // axis still has a width when the range end maps to 0.
        axisMaximum = timeAxis.x(range.end).coerceAtLeast(0.001f)
        textColor = colors.onSurfaceVariant.toArgb()
        this.typeface = typeface
        textSize = axisTextPx
        // Label count is the chart width divided by lineWidthPx, clamped to 2..4; for example,
        // 1080 / 3 = 360 becomes 4.
        labelCount = (chartWidthPx.intValue / lineWidthPx).toInt().coerceIn(2, 4)
        setValueFormatter { value, base ->
            formatTimeLabel(timestampFormatter, timeAxis, value, base)
        }
    }

    chart.axisRight.apply {
        isEnabled = ui.comparison != null
        setDrawGridLines(false)
    }

    // The primary metric drives the left axis and every other active metric configures the right
    // axis, so with several secondary metrics the last one processed sets the right axis.
    activeMetrics.forEach { metric ->
        val axis = if (metric == ui.metric) chart.axisLeft else chart.axisRight
        val scale = chartScales.getValue(metric)
        axis.apply {
            textColor = (if (metric == ui.metric) colors.primary else colors.tertiary).toArgb()
            gridColor = colors.outlineVariant.toArgb()
            this.typeface = typeface
            textSize = axisTextPx
            labelCount = 4
            setDrawAxisLine(false)
            axisMinimum = scale.minimum.toFloat()
            axisMaximum = scale.maximum.toFloat()
            // Granularity is one eighth of the scale span, for example 0..80 gives 10. The floor
            // keeps it positive when minimum equals maximum.
            granularity = (((scale.maximum - scale.minimum) / 8.0).toFloat()).coerceAtLeast(0.0001f)
            setValueFormatter { value, base ->
                formatValueLabel(metric,
                    showVoltsOnly = showUnits,
                    decimals = labelDecimals,
                    valueScale = chartValueScale,
                    locale = localizedLocale,
                    value = value,
                    axis = base,
                )
            }
        }
    }

    // Data sets are matched to metrics by comparing their label with the metric name; entries that
    // are not LineDataSet are left untouched.
    lineData?.dataSets?.forEach { dataSet ->
        val lineDataSet = dataSet as? LineDataSet ?: return@forEach
        val metric = lineDataSet.label == ui.metric.name
        lineDataSet.apply {
            isVisible = if (activeMetrics.isEmpty()) false else activeMetrics.any { it.name == label }
            setAxisDependency(if (metric) YAxis.AxisDependency.LEFT else YAxis.AxisDependency.RIGHT)
            val color = (if (metric) colors.primary else colors.tertiary).toArgb()
            // In POINTS style the connecting line is transparent, so only the circles, which keep
            // the metric colour, are visible.
            setColor(if (ui.style == ChartDrawingStyle.POINTS) Color.TRANSPARENT else color)
            setCircleColor(color)
            setCircleHoleColor(colors.background.toArgb())
            setHighlightColor(color)
        }
    }

    (chart.rendererXAxis as FullscreenEventRenderer).updateEvents(
        eventMarkers,
        timeAxis,
        colors.onSurfaceVariant.toArgb()
    )

    // The data change is notified before the visible-range limits are set. The minimum visible
    // span is one x unit, or the whole axis when the axis is shorter than that.
    chart.notifyDataSetChanged()
    chart.setVisibleXRangeMinimum(min(1f, chart.xAxis.axisMaximum))
    chart.setVisibleXRangeMaximum(chart.xAxis.axisMaximum)
    // A maximum Y scale of 1 disables vertical zoom outside manual mode.
    chart.viewPortHandler.setMaximumScaleY(if (ui.scaleMode == ChartScaleMode.MANUAL) 100f else 1f)
    // The snapshots are recorded before the viewport update runs, so the next call does not treat
    // the same inputs as changed. When lineData is null nothing is recorded and the change is
    // retried later.
    if (rangeChanged && lineData != null) {
        val firstApply = appliedRange.value == null
        appliedRange.value = range
        appliedViewport.value = effectiveViewport
        appliedCommand.longValue = ui.viewportCommand
        appliedRequest.intValue = requestCounter.intValue
        appliedLineData.value = lineData
        appliedScales.value = chartScales
        // These values are copied into locals so that a deferred run uses this call's inputs even
        // if the states change meanwhile. stopNativeMotion increments the revision captured here.
        val token = requestCounter.intValue
        val motionRevision = state.revision
        val nextCommand = ui.viewportCommand
        val nextViewport = effectiveViewport
        val applyViewport = {
            state.restoreViewportIfReady(
                motionRevision,
                nextCommand,
                range,
                nextViewport,
                token,
                lineData = lineData,
                chartScales,
                chart = chart,
                preservedTopY,
                appliedCommand,
                appliedRange,
                appliedViewport,
                appliedRequest,
                appliedLineData,
                appliedScales,
                pendingAutoFit,
                pendingTopY,
                pendingPreserveViewport,
            )
        }
        // The first apply waits for the chart's viewport jobs; later ones run at once.
        if (firstApply) chart.addViewportJob { postViewportRestore(chart, applyViewport) } else applyViewport()
    }
    // The search walks the visible data sets in order. When a metric is selected it is restricted
    // to that metric's set, and it matches the entry whose data equals the selected key. The
    // highlight uses the data set index.
    val selectedMetric = ui.selectedMetric
    val selectedPoint = ui.selectedKey?.let { selectedKey ->
        lineData?.dataSets?.withIndex()?.firstNotNullOfOrNull { (selectedSet, dataSet) ->
            val lineDataSet = dataSet as? LineDataSet ?: return@firstNotNullOfOrNull null
            if (!lineDataSet.isVisible || selectedMetric?.let { lineDataSet.label != it.name } == true) {
                return@firstNotNullOfOrNull null
            }
            val entry = lineDataSet.entries?.firstOrNull { it.data == selectedKey } ?: return@firstNotNullOfOrNull null
            Highlight(entry.x, entry.y, selectedSet)
        }
    }
    // A null point clears the highlight, and false keeps the chart from calling the value-selected
    // listener for this programmatic change.
    chart.highlightValue(selectedPoint, false)
}

/** Reads the value of [metric] at [key], preferring the selected record. */
internal fun fullscreenReading(
    ui: FullscreenChartUiState,
    chartModels: Map<HistoryMetric, DetailedHistoryChartModel>,
    metric: HistoryMetric,
    key: HistoryKey,
): Double? {
    // The selected record wins when both its id and time match the key. Otherwise the metric's
    // model points are searched, and null means neither source has the key.
    ui.selectedRecord?.takeIf { it.id == key.id && it.record.time == key.time }
        ?.let { return historyObservationValue(metric, it.record) }
    return chartModels[metric]?.points?.firstOrNull { it.key == key }?.value
}
/**
 * Stops any fling (only when the touch listener is a BarLineChartTouchListener) and clears the
 * touching and active flags, so applyChartSettings stops skipping updates. It also advances the
 * revision and drops any preserved viewport.
 */
fun stopNativeMotion(
    chart: MutableState<LineChart?>,
    state: FullscreenChartMotion,
    pendingViewport: MutableState<HistoryRangeState?>,
) {
    val listener = chart.value?.chartTouchListener as? BarLineChartTouchListener
    listener?.stopDeceleration()
    state.touching = false
    state.active = false
    state.revision += 1L
    pendingViewport.value = null
}
fun zoomViewport(
    state: FullscreenChartMotion,
    pendingViewport: MutableState<HistoryRangeState?>,
    chart: MutableState<LineChart?>,
    scale: Float,
) {
    stopNativeMotion(chart, state, pendingViewport)
    // Zoom is applied on the x axis only and does not bump requestCounter, so the new window comes
    // from the chart itself rather than from a viewport request.
    chart.value?.zoomToCenter(scale, 1f)
}
fun moveViewport(
    onViewport: (HistoryRangeState, Int) -> Unit,
    chart: MutableState<LineChart?>,
    state: FullscreenChartMotion,
    pendingViewport: MutableState<HistoryRangeState?>,
    pendingAutoFit: MutableState<Boolean>,
    requestCounter: MutableIntState,
    chartWidthPx: MutableIntState,
    viewport: HistoryRangeState,
) {
    // The order matters. Motion is stopped and auto-fit cancelled before the counter bump, so the
    // next applyChartSettings applies exactly this request instead of preserving the old window.
    stopNativeMotion(chart, state, pendingViewport)
    pendingAutoFit.value = false
    requestCounter.intValue = requestCounter.intValue + 1
    onViewport(viewport, chartWidthPx.intValue)
}
internal fun fitViewport(
    chartState: ChartState,
    onViewport: (HistoryRangeState, Int) -> Unit,
    ui: FullscreenChartUiState,
    state: FullscreenChartMotion,
    pendingViewport: MutableState<HistoryRangeState?>,
    chart: MutableState<LineChart?>,
    pendingAutoFit: MutableState<Boolean>,
    pendingTopY: MutableState<Float?>,
    requestCounter: MutableIntState,
    chartWidthPx: MutableIntState,
) {
    stopNativeMotion(chart, state, pendingViewport)
    pendingAutoFit.value = false
    // Clearing pendingTopY means no earlier manual top is restored. fitScreen resets the chart
    // zoom, and the full range is reported as the new viewport.
    pendingTopY.value = null
    requestCounter.intValue = requestCounter.intValue + 1
    chartState.fitScreen()
    onViewport(ui.range, chartWidthPx.intValue)
}
internal fun panWindow(
    ui: FullscreenChartUiState,
    onViewport: (HistoryRangeState, Int) -> Unit,
    state: FullscreenChartMotion,
    pendingViewport: MutableState<HistoryRangeState?>,
    chart: MutableState<LineChart?>,
    pendingAutoFit: MutableState<Boolean>,
    requestCounter: MutableIntState,
    chartWidthPx: MutableIntState,
    earlier: Boolean,
): Boolean {
    // Returns false without moving when the viewport already touches the corresponding range edge.
    // The earlier anchor is start - 1 so it falls before the current window; the later anchor is
    // the end itself, which lies outside a window whose end is exclusive.
    val anchor = if (earlier) {
        if (ui.viewport.start == ui.range.start) return false
        ui.viewport.start - 1L
    } else {
        if (ui.viewport.end == ui.range.end) return false
        ui.viewport.end
    }
    ui.range.fullscreenViewportAround(ui.viewport, anchor).let { target ->
        moveViewport(
            onViewport = onViewport,
            chart = chart,
            state = state,
            pendingViewport = pendingViewport,
            pendingAutoFit = pendingAutoFit,
            requestCounter = requestCounter,
            chartWidthPx = chartWidthPx,
            viewport = target,
        )
        // Always true here, because the edge cases returned false above.
        return true
    }
}
internal fun stepSelection(
    currentIndex: Int,
    visibleRecords: List<HistoryPoint>,
    onViewport: (HistoryRangeState, Int) -> Unit,
    ui: FullscreenChartUiState,
    onSelected: (HistoryKey?, HistoryMetric?) -> Unit,
    state: FullscreenChartMotion,
    pendingViewport: MutableState<HistoryRangeState?>,
    chart: MutableState<LineChart?>,
    pendingAutoFit: MutableState<Boolean>,
    requestCounter: MutableIntState,
    chartWidthPx: MutableIntState,
    earlier: Boolean,
): Boolean {
    // A negative index means nothing is selected yet, so selection starts at the matching end.
    val slot = if (currentIndex < 0) {
        // For example, with 5 records and no selection, stepping earlier selects index 4 and
        // stepping later selects index 0.
        if (earlier) visibleRecords.lastIndex else 0
    } else {
        // Stepping past either end gives an out-of-range slot such as -1, which getOrNull turns
        // into null, so the code falls through to panning the window.
        currentIndex + (if (earlier) -1 else 1)
    }
    visibleRecords.getOrNull(slot)?.let {
        onSelected(it.key, null)
        // The viewport end is exclusive, so a record at exactly viewport.end counts as outside and
        // moves the window around it.
        if (it.key.time < ui.viewport.start || it.key.time >= ui.viewport.end) {
            moveViewport(
                onViewport = onViewport,
                chart = chart,
                state = state,
                pendingViewport = pendingViewport,
                pendingAutoFit = pendingAutoFit,
                requestCounter = requestCounter,
                chartWidthPx = chartWidthPx,
                viewport = ui.range.fullscreenViewportAround(ui.viewport, it.key.time),
            )
        }
        return true
    }
    // With no neighbouring record, the window pans instead and the selection is left unchanged.
    // The result is false only when the window is already at the range edge.
    return panWindow(
        ui = ui,
        onViewport = onViewport,
        chart = chart,
        state = state,
        pendingViewport = pendingViewport,
        pendingAutoFit = pendingAutoFit,
        requestCounter = requestCounter,
        chartWidthPx = chartWidthPx,
        earlier = earlier,
    )
}

/**
 * Maps a chart x value to epoch milliseconds through timeAxis.time, then formats that instant. The
 * formatter must carry a zone, because java.time throws when it formats date or time fields of an
 * Instant without one. The value and axis pair mirrors the arguments the chart library passes to
 * axis label formatters.
 */
private fun formatTimeLabel(
    formatter: DateTimeFormatter,
    timeAxis: DetailedHistoryTimeAxis,
    value: Float,
    axis: AxisBase,
): String = formatter.format(Instant.ofEpochMilli(timeAxis.time(value)))

/**
 * Converts a chart y value back to the metric's raw value with fullscreenRawValue, using the same
 * scale, decimals and volts-only flag, then renders it as a locale-aware string with historyValue.
 * Passing the same decimals to both calls keeps the label's precision consistent with the
 * conversion.
 */
private fun formatValueLabel(
    metric: HistoryMetric,
    showVoltsOnly: Boolean,
    decimals: Int,
    valueScale: ChartValueScale,
    locale: Locale,
    value: Float,
    axis: AxisBase,
): String = historyValue(
    fullscreenRawValue(value, metric, showVoltsOnly, decimals, valueScale),
    metric,
    showVoltsOnly,
    locale,
    decimals,
)

// Restores the viewport only while nothing has changed since the restore was scheduled.
private fun FullscreenChartMotion.restoreViewportIfReady(
    restoredRevision: Long,
    dataSignature: Long,
    dataRange: HistoryRangeState,
    viewportRange: HistoryRangeState,
    visibleCount: Int,
    lineData: LineData?,
    axisLabels: Map<HistoryMetric, HistoryChartScale>?,
    chart: LineChart,
    pendingScale: Float?,
    currentSignature: MutableLongState,
    currentRange: MutableState<HistoryRangeState?>,
    currentViewportRange: MutableState<HistoryRangeState?>,
    currentVisibleCount: MutableIntState,
    currentLineData: MutableState<LineData?>,
    currentAxisLabels: MutableState<Map<HistoryMetric, HistoryChartScale>?>,
    restorePending: MutableState<Boolean>,
    pendingScaleState: MutableState<Float?>,
    pendingViewportRange: MutableState<HistoryRangeState?>,
) {
    // Any difference cancels this restore. Cases include a gesture in progress, a revision that
    // has moved on, new data or labels, or a different range or visible count. lineData is
    // compared by reference, so even an equal but newly built LineData cancels it. The other
    // fields are compared by equals.
    if (
        active ||
        this.revision != restoredRevision ||
        currentSignature.longValue != dataSignature ||
        currentRange.value != dataRange ||
        currentViewportRange.value != viewportRange ||
        currentVisibleCount.intValue != visibleCount ||
        currentLineData.value !== lineData ||
        currentAxisLabels.value != axisLabels
    ) {
        return
    }
    // When no pending scale was recorded, the chart's current top y value from fullscreenChartTopY
    // is used, so the vertical extent stays as it is.
    restoreFullscreenViewport(
        chart,
        dataRange,
        viewportRange,
        pendingScale ?: fullscreenChartTopY(chart),
    )
    // Marks the restore as done for the caller and clears the pending scale and range. A later
    // call with the same inputs then falls back to the current top y value and has no pending
    // range to restore.
    restorePending.value = true
    pendingScaleState.value = null
    pendingViewportRange.value = null
}
