/*
 * Turns per-metric history models into MPAndroidChart line data for a fullscreen chart, and draws
 * a small sample of how a series looks. fullscreenLineData maps each point's time through
 * DetailedHistoryTimeAxis for the chosen range, and its value through fullscreenChartValue. The
 * primary metric uses filled circles or solid lines, and the secondary metric uses outlined
 * circles or dashed lines, both in the data sets and in drawChartSeries.
 *
 * FullscreenChartScreen, at the end, is the screen itself: the state its pieces share, the data
 * preparation, and the scaffold with the toolbar (FullscreenChartLayout) and the chart body
 * (FullscreenChartContent).
 */
package codes.swistak.batterymonitor.ui.history

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.logs.DetailedHistoryChartModel
import codes.swistak.batterymonitor.logs.DetailedHistoryTimeAxis
import codes.swistak.batterymonitor.logs.HistoryKey
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryRangeState
import codes.swistak.batterymonitor.logs.detailedHistoryCoordinateRange
import codes.swistak.batterymonitor.settings.temperatureUnit
import codes.swistak.batterymonitor.ui.components.HistoryChartScale
import codes.swistak.batterymonitor.ui.components.historyAxisFormatter
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.compose.rememberChartState
import com.github.mikephil.charting.compose.rememberTypeface
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.listener.BarLineChartTouchListener
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.withContext

internal fun DrawScope.drawChartSeries(
    state: FullscreenChartUiState,
    metric: HistoryMetric,
    color: Color,
) {
    // POINTS style draws one circle at the canvas centre; other styles draw a line across the
    // middle.
    if (state.style == ChartDrawingStyle.POINTS) {
        // The selected metric gets a filled circle, and any other metric gets a 1.5 dp ring.
        if (metric == state.metric) {
            drawCircle(color = color, radius = 3.dp.toPx())
        } else {
            drawCircle(color = color, radius = 3.dp.toPx(), style = Stroke(width = 1.5.dp.toPx()))
        }
    } else {
        drawLine(
            color = color,
            start = Offset(0f, size.height / 2f),
            end = Offset(size.width, size.height / 2f),
            strokeWidth = 2.dp.toPx(),
            pathEffect = if (metric != state.metric) PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 3.dp.toPx())) else null,
        )
    }
}

// One data set per segment of each metric; the secondary metric uses the right axis and a dashed line.
internal fun fullscreenLineData(
    chartMap: Map<HistoryMetric, DetailedHistoryChartModel>,
    metric: HistoryMetric,
    secondaryMetric: HistoryMetric?,
    range: HistoryRangeState,
    style: ChartDrawingStyle,
    scale: ChartValueScale,
    showMinimum: Boolean,
    maxWatts: Int,
    pointBudget: Int,
): LineData {
    // Throws IllegalArgumentException when both metrics match; a null secondary always passes.
    require(secondaryMetric != metric)
    val timeAxis = DetailedHistoryTimeAxis(range)
    val sets = listOfNotNull(metric, secondaryMetric).flatMap { series ->
        val model = chartMap[series] ?: return@flatMap emptyList()
        // Null values are dropped, and each segment becomes its own data set, so segments are
        // never joined by a line.
        model.points.filter { it.value != null }.groupBy { it.segment }.values.map { segmentPoints ->
            val entries = segmentPoints.map { point ->
                Entry(
                    timeAxis.x(point.key.time),
                    fullscreenChartValue(point.value!!, series, showMinimum, maxWatts, scale).toFloat(),
                    null,
                    point.key,
                )
            }
            LineDataSet(entries, series.name).apply {
                axisDependency = if (series == metric) YAxis.AxisDependency.LEFT else YAxis.AxisDependency.RIGHT
                lineWidth = 2f
                mode = LineDataSet.Mode.LINEAR
                setDrawValuesEnabled(false)
                // Circles are shown in POINTS style, for one-point segments that would draw
                // nothing, and for small raw models: with pointBudget 1000, that means count 100
                // or less.
                setDrawCirclesEnabled(style == ChartDrawingStyle.POINTS || segmentPoints.size == 1 || (model.raw && model.count <= pointBudget / 10))
                setDrawCircleHoleEnabled(series != metric && style == ChartDrawingStyle.POINTS)
                // With pointBudget 1000, models up to 250 points get radius 2.5 and larger ones
                // get 1.5.
                circleRadius = if (model.count <= pointBudget / 4) 2.5f else 1.5f
                circleHoleRadius = circleRadius / 2f
                setDrawHighlightCircleEnabled(true)
                setHighlightCircleRadius(4f)
                setHorizontalHighlightIndicatorEnabled(false)
                if (series != metric) enableDashedLine(7f, 4f, 0f)
                if (style == ChartDrawingStyle.POINTS) {
                    // Colour 0 is fully transparent ARGB, which hides the line.
                    setColor(0)
                }
            }
        }
    }
    return LineData(*sets.toTypedArray())
}

// Bumps the counter on every preference change while the effect is active.
private fun DisposableEffectScope.preferenceChangeEffect(
    preferences: SharedPreferences,
    changes: MutableIntState,
): DisposableEffectResult {
    // The changed key is ignored, so any preference write triggers exactly one increment.
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        changes.intValue++
    }
    // The same listener instance is captured by onDispose, which keeps it reachable and lets
    // unregistering match the registered object.
    preferences.registerOnSharedPreferenceChangeListener(listener)
    return onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
}

/**
 * The fullscreen chart of one metric and an optional comparison. It owns the view-side state: the
 * LineChart and its gesture motion, the states the chart helpers share (pending viewport, chart
 * view, viewport-ready flag, pending top value, request counter, chart width, and the snapshots
 * applyChartSettings records), the open editor with its drafts, and the menus. Models of the
 * loaded range are turned into line data on a background dispatcher and shown once they match the
 * current inputs and the chart is not moving; x values are measured from a coordinate range near
 * the viewport, rebased only while the chart is still. The chart's own window goes back to the
 * view model through onObserveViewport, tagged with the viewport command it belongs to, while
 * steps, pans, fits and range changes go through the callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FullscreenChartScreen(
    state: FullscreenChartUiState,
    onMetricChange: (HistoryMetric) -> Unit,
    onComparisonChange: (HistoryMetric?) -> Unit,
    onRangeChange: (HistoryRangeState, String) -> Unit,
    onViewport: (HistoryRangeState, Int) -> Unit,
    onScaleModeChange: (ChartScaleMode) -> Unit,
    onStyleChange: (ChartDrawingStyle) -> Unit,
    onValueScaleChange: (ChartValueScale) -> Unit,
    onSelect: (HistoryKey?, HistoryMetric?) -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    onObserveViewport: (HistoryRangeState, Int, Long) -> Unit,
) {
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    val density = LocalDensity.current
    val zoneId = rememberHistoryTimeZone()
    val preferences = remember(context) {
        context.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)
    }
    val preferenceChanges = remember { mutableIntStateOf(0) }
    DisposableEffect(preferences) { preferenceChangeEffect(preferences, preferenceChanges) }
    val fallbackTemperatureUnit = stringResource(R.string.default_temperature_unit)
    val fahrenheit = remember(preferenceChanges.intValue, fallbackTemperatureUnit) {
        preferences.temperatureUnit(fallbackTemperatureUnit).convertToFahrenheit
    }
    // A missing, unreadable or zero multiplier counts as 1.
    val currentMultiplier = remember(preferenceChanges.intValue) {
        preferences.getString("battery_current_multiplier", "1")?.toIntOrNull()?.takeIf { it != 0 } ?: 1
    }
    val selectionFormatter = remember(locale, zoneId) {
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale).withZone(zoneId)
    }
    val timeFormatter = remember(locale, zoneId, state.viewport) {
        historyAxisFormatter(state.viewport.end - state.viewport.start, locale, zoneId)
    }
    val motion = remember { FullscreenChartMotion() }
    val chartState = rememberChartState()
    val chartView = remember { mutableStateOf<LineChart?>(null) }
    val chartWidth = remember { mutableIntStateOf(1) }
    val pendingViewport = remember { mutableStateOf<HistoryRangeState?>(null) }
    val viewportReady = remember { mutableStateOf(false) }
    val pendingTopY = remember { mutableStateOf<Float?>(null) }
    val requestCounter = remember { mutableIntStateOf(0) }
    val appliedCommand = remember { mutableLongStateOf(-1L) }
    val appliedRequest = remember { mutableIntStateOf(-1) }
    val appliedRange = remember { mutableStateOf<HistoryRangeState?>(null) }
    val appliedLineData = remember { mutableStateOf<LineData?>(null) }
    val appliedScales = remember { mutableStateOf<Map<HistoryMetric, HistoryChartScale>?>(null) }
    val appliedViewport = remember { mutableStateOf<HistoryRangeState?>(null) }
    val pendingAction = remember { newEmptyState() }
    val metricChoice = remember { state.mutableMetric() }
    val comparisonChoice = remember { state.mutableComparison() }
    val scaleModeChoice = remember { state.mutableScaleMode() }
    val styleChoice = remember { state.mutableStyle() }
    val valueScaleChoice = remember { state.mutableValueScale() }
    val menuExpanded = remember { mutableStateOf(false) }
    val eventsMenu = remember { mutableStateOf(false) }
    val currentSelect = rememberUpdatedState(onSelect)

    val metrics = state.metrics
    // Models left from an earlier range are dropped, so this map can be empty while a range loads.
    val models = state.charts.filter { (metric, model) -> metric in metrics && model.range == state.range }
    val model = models[state.metric]
    // The points the step buttons walk: every shown metric's points with a value, one per key.
    val points = remember(models) {
        models.values.flatMap { it.points }.filter { it.value != null }.distinctBy { it.key }
            .sortedWith(compareBy({ it.key }, { it.value }))
    }
    val selectedIndex = remember(points, state.selectedKey) { points.indexOfFirst { it.key == state.selectedKey } }
    val requestedCoordinates = remember { mutableStateOf(detailedHistoryCoordinateRange(state.range, state.viewport)) }
    var displayed by remember { mutableStateOf<PreparedChartData?>(null) }
    val coordinateRange = displayed?.coordinates ?: requestedCoordinates.value
    LaunchedEffect(state.range, state.viewport, motion.active) {
        if (!motion.active && fullscreenCoordinatesNeedRebase(requestedCoordinates.value, state.range, state.viewport)) {
            requestedCoordinates.value = detailedHistoryCoordinateRange(state.range, state.viewport)
        }
    }
    val timeAxis = remember(coordinateRange) { DetailedHistoryTimeAxis(coordinateRange) }
    val logAvailable = fullscreenLogAvailable(metrics, state.boundsByMetric, fahrenheit, currentMultiplier, models)
    // A logarithmic scale that can't be shown draws as linear; the stored choice falls back once
    // every shown metric has its bounds.
    val valueScale = if (state.valueScale == ChartValueScale.LOGARITHMIC && !logAvailable) ChartValueScale.LINEAR else state.valueScale
    LaunchedEffect(logAvailable, state.valueScale, state.loading, state.boundsByMetric) {
        if (!logAvailable && state.valueScale == ChartValueScale.LOGARITHMIC && !state.loading &&
            metrics.all { it in state.boundsByMetric }
        ) {
            onValueScaleChange(ChartValueScale.LINEAR)
        }
    }
    val chartScales = remember(models, state.boundsByMetric, state.scaleMode, metrics, fahrenheit, currentMultiplier, valueScale) {
        metrics.associateWith { metric ->
            val metricModel = models[metric]
            val loaded = metricModel?.takeIf { it.min == null }?.points?.mapNotNull { it.value }.orEmpty()
            fullscreenYBounds(
                metric, state.scaleMode,
                metricModel?.min ?: loaded.minOrNull(), metricModel?.max ?: loaded.maxOrNull(),
                state.boundsByMetric[metric]?.min, state.boundsByMetric[metric]?.max,
                fahrenheit, currentMultiplier, valueScale,
            )
        }
    }
    val prepared by produceState<PreparedChartData?>(
        null, models, fahrenheit, currentMultiplier, valueScale, state.style, metrics, chartWidth.intValue, requestedCoordinates.value,
    ) {
        value = models.takeIf { it.isNotEmpty() }?.let { ready ->
            withContext(Dispatchers.Default) {
                preparedChartData(state, metrics, valueScale, fahrenheit, currentMultiplier, ready, requestedCoordinates, chartWidth)
            }
        }
    }
    // Prepared data is shown only while it matches the current inputs and the chart is still.
    LaunchedEffect(prepared, motion.active, models, requestedCoordinates.value) {
        val data = prepared ?: return@LaunchedEffect
        if (!motion.active && data !== displayed && data.coordinates == requestedCoordinates.value &&
            data.range == state.range && data.metrics == metrics && data.style == state.style &&
            data.valueScale == valueScale && data.fahrenheit == fahrenheit &&
            data.currentMultiplier == currentMultiplier && data.models == models
        ) {
            // While a viewport request is pending, data built for the older viewport waits.
            if (appliedCommand.longValue != state.viewportCommand &&
                models.values.any { it.viewport != state.viewport }
            ) return@LaunchedEffect
            // The window the user is looking at is kept when the data changes under it.
            val chart = chartView.value
            if (viewportReady.value && chart != null) {
                pendingViewport.value = fullscreenVisibleViewport(chart, coordinateRange, state.range)
            }
            displayed = data
        }
    }
    val chartData = displayed?.data
    val eventMarkers = remember(displayed, state.metric) {
        (displayed?.models?.get(state.metric) as? DetailedHistoryChartModel)?.events.orEmpty()
            .groupBy({ it.code }, { it.key.time }).mapValues { it.value.sorted() }
    }
    // A fling ends once the visible window has held still for two frames.
    LaunchedEffect(chartView.value, motion.active) {
        val chart = chartView.value ?: return@LaunchedEffect
        var previous: Triple<Float, Float, Float>? = null
        var stableFrames = 0
        while (motion.active) {
            withFrameNanos { }
            val current = Triple(chart.lowestVisibleX, chart.highestVisibleX, fullscreenChartTopY(chart))
            stableFrames = if (!motion.touching && current == previous) stableFrames + 1 else 0
            if (stableFrames >= 2) {
                (chart.chartTouchListener as? BarLineChartTouchListener)?.stopDeceleration()
                motion.active = false
            }
            previous = current
        }
    }
    // The chart's window goes back to the view model whenever it settles somewhere new.
    val currentCommand = rememberUpdatedState(state.viewportCommand)
    val currentRange = rememberUpdatedState(state.range)
    val currentViewport = rememberUpdatedState(state.viewport)
    val reportViewport = rememberUpdatedState(onObserveViewport)
    LaunchedEffect(chartView.value) {
        if (chartView.value == null) return@LaunchedEffect
        snapshotFlow {
            if (motion.active) null else Triple(chartState.lowestVisibleX, chartState.highestVisibleX, appliedRequest.intValue)
        }
            .filterNotNull()
            .distinctUntilChanged()
            .collect(
                FullscreenChartRangeCollector(
                    viewportReady, currentCommand, appliedCommand, requestCounter, appliedRequest, chartView,
                    appliedRange, currentRange, currentViewport, reportViewport, chartWidth,
                ),
            )
    }
    // The measured width goes along, so data is reduced for the width it is drawn at.
    LaunchedEffect(chartWidth.intValue) {
        if (chartWidth.intValue > 1) reportViewport.value(currentViewport.value, chartWidth.intValue, currentCommand.value)
    }

    val scheme = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography
    val typeface = rememberTypeface(
        typography.labelSmall.fontFamily ?: FontFamily.Default,
        typography.labelSmall.fontWeight ?: FontWeight.Normal,
    )
    // The chart takes text sizes in dp; scaled by the font scale they match Compose text.
    val axisTextSize = typography.labelSmall.fontSize.value * density.fontScale
    // The x axis gets one label per this many pixels, two to four in all.
    val labelSpacing = with(density) { 96.dp.toPx() } * density.fontScale
    val metricName = primaryMetricLabel(state.metric)
    val chartDescription = stringResource(
        R.string.history_chart_description_fullscreen,
        metricName,
        selectionFormatter.format(Instant.ofEpochMilli(state.viewport.start)),
        selectionFormatter.format(Instant.ofEpochMilli(state.viewport.end - 1L)),
    )
    val selectionDescription = state.selectedKey?.let { selectionFormatter.format(Instant.ofEpochMilli(it.time)) }
        ?: stringResource(R.string.history_chart_select_point)
    val scaleDescription = stringResource(
        when (state.scaleMode) {
            ChartScaleMode.AUTOMATIC -> R.string.history_chart_y_auto
            ChartScaleMode.FIXED -> R.string.history_chart_y_fixed
            ChartScaleMode.MANUAL -> R.string.history_chart_y_manual
        },
    )
    FullscreenChartEditorDialog(
        state, logAvailable, pendingAction, metricChoice, comparisonChoice, scaleModeChoice, styleChoice, valueScaleChoice,
        { it?.let(onMetricChange) }, onComparisonChange, { it?.let(onScaleModeChange) },
        { it?.let(onStyleChange) }, { it?.let(onValueScaleChange) },
    )
    Scaffold(
        topBar = {
            FullscreenChartLayout(
                onBack, chartData, motion, chartState, onViewport, state, metricName,
                pendingAction, metricChoice, comparisonChoice, scaleModeChoice, styleChoice, valueScaleChoice,
                metricName, onRangeChange, zoneId, pendingViewport, chartView, viewportReady, pendingTopY,
                requestCounter, chartWidth, scaleLabel(state.scaleMode), scaleDescription, menuExpanded,
            )
        },
        containerColor = scheme.background,
    ) { padding ->
        FullscreenChartContent(
            state, metrics, scheme, fahrenheit, typography, chartData, chartDescription, selectedIndex, points,
            motion, onSelect, onViewport, stringResource(R.string.history_previous_point),
            stringResource(R.string.history_next_point), selectionDescription, chartState, chartDescription,
            coordinateRange, chartScales, currentSelect, timeAxis, typeface, axisTextSize, labelSpacing,
            timeFormatter, currentMultiplier, valueScale, locale, eventMarkers, chartView, chartWidth,
            pendingViewport, viewportReady, requestCounter, appliedCommand, appliedRequest, appliedRange,
            appliedLineData, appliedScales, pendingTopY, appliedViewport, onRetry, model, selectionFormatter,
            models, eventsMenu, padding,
        )
    }
}
