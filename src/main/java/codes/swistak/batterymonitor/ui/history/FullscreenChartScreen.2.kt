/*
 * Shows one battery history metric, optionally with a comparison metric, as a fullscreen
 * MPAndroidChart LineChart hosted in Compose, with a settings dialog, a top bar and a row of step
 * and pan buttons. Models from the state are filtered to the current range, turned into chart data
 * on a background dispatcher, and moved into `displayed` only when the result still matches the
 * latest inputs and the chart is not moving. Viewport commands from the state and local refresh
 * revisions make the chart reset its zoom through `fitScreen`, and the visible window is then
 * reported back through `onViewport`. A shared `FullscreenChartMotion` object gates data swaps and
 * coordinate rebases until a fling has settled.
 */
package codes.swistak.batterymonitor.ui.history

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.logs.DetailedHistoryTimeAxis
import codes.swistak.batterymonitor.logs.HistoryKey
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryPoint
import codes.swistak.batterymonitor.logs.HistoryRangeState
import codes.swistak.batterymonitor.logs.detailedHistoryCoordinateRange
import codes.swistak.batterymonitor.settings.temperatureUnit
import codes.swistak.batterymonitor.ui.components.applicationDialogsAllowed
import codes.swistak.batterymonitor.ui.components.historyAxisFormatter
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.compose.rememberChartState
import com.github.mikephil.charting.compose.rememberTypeface
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.BarLineChartTouchListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.withContext

/**
 * Holds only view-local state: dialog drafts, the LineChart reference, and bookkeeping for which
 * viewport command and revision the chart has already applied. Every change to the history itself
 * leaves through the callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FullscreenChartScreen(
    state: FullscreenChartUiState,
    onScaleModeChange: (ChartScaleMode) -> Unit,
    onStyleChange: (ChartDrawingStyle) -> Unit,
    onExport: (String, ZoneId) -> Unit,
    onSelectPoint: (HistoryKey, Boolean) -> Unit,
    onMetricChange: (HistoryMetric) -> Unit,
    onComparisonChange: (HistoryMetric?) -> Unit,
    onSetValueScale: (ChartValueScale) -> Unit,
    onChartSelection: (HistoryKey?, Boolean) -> Unit,
    onShare: () -> Unit,
    onBack: () -> Unit,
    onViewport: (HistoryRangeState, Int, Long) -> Unit
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Only the first configured locale is used to format dates.
    val locale = configuration.locales[0]
    val zoneId = rememberHistoryTimeZone()
    // Remembered per context so that the listener below registers and unregisters on the same
    // instance.
    val preferences = remember(context) {
        context.getSharedPreferences(
            "codes.swistak.batterymonitor_preferences",
            Context.MODE_PRIVATE
        )
    }
    // Bumped on every key change, not only on the keys read here, and used purely as a remember
    // key so the derived preference values below recompute.
    var preferenceRevision by remember { mutableIntStateOf(0) }
    // SharedPreferences holds its listeners only weakly, so the `onDispose` lambda capturing
    // `listener` is what keeps it alive while registered.
    DisposableEffect(preferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            preferenceRevision += 1
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    val fallbackTemperatureUnit = stringResource(R.string.default_temperature_unit)
    // Recomputed whenever any preference changes or the default unit resource resolves
    // differently.
    val fahrenheit = remember(preferenceRevision, fallbackTemperatureUnit) {
        preferences.temperatureUnit(fallbackTemperatureUnit).convertToFahrenheit
    }
    // A missing or non-numeric value, or "0", becomes 1, so the multiplier is never zero: "1000"
    // gives 1000, "abc" gives 1, "0" gives 1. Negative values such as "-1" pass through unchanged.
    val currentMultiplier = remember(preferenceRevision) {
        preferences.getString("battery_current_multiplier", "1")?.toIntOrNull()?.takeIf {
            it != 0
        } ?: 1
    }
    // Medium localized date-time in the history zone, used for the chart's accessibility
    // description.
    val selectionFormatter = remember(locale, zoneId) {
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
            .withLocale(locale)
            .withZone(zoneId)
    }
    // Keyed on the viewport because the formatter is chosen from the span in milliseconds, `end -
    // start`.
    val timeFormatter = remember(locale, zoneId, state.viewport) {
        historyAxisFormatter(
            state.viewport.end - state.viewport.start,
            locale,
            zoneId
        )
    }
    // The `active` and `touching` flags of this object are read by the effects below. `active` is
    // cleared here by `stopNativeMotion` and by the fling-stability loop.
    val motion = remember { FullscreenChartMotion() }
    // The coordinate range that chart x values are measured against. It changes only through the
    // rebase effect below, so x positions do not shift under the user's finger mid-gesture.
    var requestedCoordinates by remember {
        mutableStateOf(detailedHistoryCoordinateRange(state.range, state.viewport))
    }
    // The prepared data currently shown in the chart. Its coordinates take priority so the time
    // axis always matches the data on screen, falling back to the requested range before the first
    // data arrives.
    var displayed by remember { mutableStateOf<PreparedChartData?>(null) }
    val coordinateRange = displayed?.coordinates ?: requestedCoordinates
    // Rebase the requested coordinates only while the chart is not moving.
    LaunchedEffect(state.range, state.viewport, motion.active) {
        // `motion.active` is a key, so a rebase skipped during a drag or fling is re-evaluated as
        // soon as motion ends.
        if (!motion.active && fullscreenCoordinatesNeedRebase(
                requestedCoordinates,
                state.range,
                state.viewport
            )
        ) {
            requestedCoordinates = detailedHistoryCoordinateRange(state.range, state.viewport)
        }
    }
    // Rebuilt only when the effective coordinate range changes.
    val timeAxis = remember(coordinateRange) {
        DetailedHistoryTimeAxis(coordinateRange)
    }
    val chartState = rememberChartState()
    // Set once in the AndroidView factory. Effects keyed on it start their work only after the
    // chart view exists.
    var chartView by remember { mutableStateOf<LineChart?>(null) }
    // True once the chart has applied the current command and revision with `fitScreen`. Viewport
    // reports are suppressed while it is false.
    var viewportReady by remember { mutableStateOf(false) }
    // The coordinate range of the data the chart shows, set when `fitScreen` runs or rebased data
    // arrives, used to turn chart x values back into times.
    var appliedCoordinates by remember { mutableStateOf<HistoryRangeState?>(null) }
    var selectedMarker by remember { mutableStateOf<HistoryPoint?>(null) }
    // Local refresh counter. `appliedRevision` starts at -1 while this starts at 0, so the first
    // chart update always counts as a new viewport and runs `fitScreen`.
    var viewportRevision by remember { mutableIntStateOf(0) }
    var appliedRevision by remember { mutableIntStateOf(-1) }
    var appliedCommand by remember { mutableLongStateOf(-1L) }
    // Holds the chart's visible window captured just before new data is swapped in. It is cleared
    // whenever native motion is stopped.
    var pendingViewport by remember { mutableStateOf<HistoryRangeState?>(null) }
    var pendingSelection by remember { mutableStateOf<HistoryKey?>(null) }
    var highlightedPoint by remember { mutableStateOf<HistoryPoint?>(null) }
    var lastReportedViewport by remember { mutableStateOf<HistoryRangeState?>(null) }
    // Starts at 1 rather than 0, and the reporting effect waits for a value above 1, meaning a
    // real measurement has happened.
    var chartWidth by remember { mutableIntStateOf(1) }
    // Holds the dialog title when the dialog is open. The drafts are saveable so edits survive
    // rotation and recreation, and they are re-copied from the state each time the dialog opens.
    var settingsDialog by rememberSaveable { mutableStateOf<String?>(null) }
    var scaleModeDraft by rememberSaveable { mutableStateOf(state.scaleMode) }
    var styleDraft by rememberSaveable { mutableStateOf(state.style) }
    var metricDraft by rememberSaveable { mutableStateOf(state.metric) }
    var comparisonDraft by rememberSaveable { mutableStateOf(state.comparison) }
    var valueScaleDraft by rememberSaveable { mutableStateOf(state.valueScale) }
    var menuExpanded by remember { mutableStateOf(false) }
    var legendExpanded by remember { mutableStateOf(false) }
    // These wrappers let long-lived effects and the chart listener, which is created only once in
    // the factory, read the latest values without being restarted.
    val currentViewport by rememberUpdatedState(state.viewport)
    val currentCommand by rememberUpdatedState(state.viewportCommand)
    val currentRange by rememberUpdatedState(state.range)
    val reportViewport by rememberUpdatedState(onViewport)
    val currentOnChartSelection by rememberUpdatedState(onChartSelection)

    // Halts any fling in progress so it cannot move the chart after a viewport reset, marks motion
    // idle and discards the captured pending window.
    fun stopNativeMotion() {
        (chartView?.chartTouchListener as? BarLineChartTouchListener)?.stopDeceleration()
        motion.active = false
        pendingViewport = null
    }

    // The chart's own visible window, once it shows the latest command and revision.
    fun currentNativeViewport(): HistoryRangeState? {
        // Returns null until the chart has applied the newest command and revision, so callers
        // fall back to the state's viewport instead of reporting a window that belongs to an older
        // command.
        if (!viewportReady || currentCommand != appliedCommand || viewportRevision != appliedRevision) {
            return null
        }
        val chart = chartView ?: return null
        val coordinates = appliedCoordinates ?: return null
        return fullscreenVisibleViewport(chart, coordinates, currentRange)
    }

    val metrics = listOfNotNull(state.metric, state.comparison)
    // Models left over from a previous range are dropped, so this map can be empty while a new
    // range loads.
    val models = state.charts.filter { (metric, model) ->
        metric in metrics && model.range == state.range
    }
    val model = models[state.metric]
    // Points from every shown metric are merged, with null values removed. Only one point is kept
    // per key, namely the first one in map order, and the rest are sorted by key and then by
    // value. The step buttons walk this list.
    val points = remember(models) {
        models.values
            .flatMap { it.points }
            .filter { it.value != null }
            .distinctBy { it.key }
            .sortedWith(compareBy({ it.key }, { it.value }))
    }
    // Is -1 when nothing is selected or the key is not among the points. Then "previous" is
    // disabled (-1 > 0 is false) and "next" selects index 0, the first point. With no points,
    // `lastIndex` is -1 and both buttons are disabled.
    val selectedIndex = remember(points, state.selectedKey) {
        points.indexOfFirst { it.key == state.selectedKey }
    }
    val previousPointDescription = stringResource(R.string.history_previous_point)
    val nextPointDescription = stringResource(R.string.history_next_point)
    val panLeftDescription = stringResource(R.string.history_chart_pan_left)
    val panRightDescription = stringResource(R.string.history_chart_pan_right)
    val scaleDescription = scaleLabel(state.scaleMode)
    // Also used as the settings dialog title.
    val yAxisModeDescription = stringResource(
        when (state.scaleMode) {
            ChartScaleMode.AUTOMATIC -> R.string.history_chart_y_auto
            ChartScaleMode.FIXED -> R.string.history_chart_y_fixed
            ChartScaleMode.MANUAL -> R.string.history_chart_y_manual
        }
    )
    val metricTitle = metricLabel(state.metric)
    val metricName = primaryMetricLabel(state.metric)
    val scheme = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography
    val labelTypeface = rememberTypeface(
        typography.labelSmall.fontFamily ?: FontFamily.Default,
        typography.labelSmall.fontWeight ?: FontWeight.Normal
    )
    // MPAndroidChart takes text sizes in dp, so scaling the sp value by `fontScale` matches
    // Compose text. For example, 11 sp at a font scale of 1.3 becomes 14.3.
    val labelTextSize = typography.labelSmall.fontSize.value * LocalDensity.current.fontScale
    val density = LocalDensity.current
    // Converts 200 dp to pixels and scales by font size. For example, at a density of 2.75 and a
    // font scale of 1.0 this is 550 px.
    val logarithmicWindow = with(density) { 200.dp.toPx() } * density.fontScale
    val logAvailable = fullscreenLogAvailable(
        metrics,
        state.boundsByMetric,
        fahrenheit,
        currentMultiplier,
        models
    )
    // The effective scale for drawing: a requested log scale that cannot be shown renders as
    // linear at once, while the stored choice is left for the effect below to decide.
    val valueScale = if (
        state.valueScale == ChartValueScale.LOGARITHMIC && !logAvailable
    ) {
        ChartValueScale.LINEAR
    } else {
        state.valueScale
    }
    // Fall back to linear once every metric has its bounds and log scale still isn't possible.
    LaunchedEffect(
        logAvailable,
        state.valueScale,
        state.loading,
        state.boundsByMetric
    ) {
        // Waits until loading has finished and bounds exist for every shown metric, so a temporary
        // lack of bounds does not permanently discard the user's log choice.
        if (
            !logAvailable &&
            state.valueScale == ChartValueScale.LOGARITHMIC &&
            !state.loading &&
            metrics.all { it in state.boundsByMetric }
        ) {
            onSetValueScale(ChartValueScale.LINEAR)
        }
    }
    val yBoundsByMetric = remember(
        models,
        state.boundsByMetric,
        state.scaleMode,
        metrics,
        fahrenheit,
        currentMultiplier,
        valueScale
    ) {
        // Point values are scanned only when the model has no precomputed min. For example, with
        // values 3.5, 7.0 and null, the result is min 3.5 and max 7.0. With no model at all, both
        // are null and only the stored bounds remain.
        metrics.associateWith { metric ->
            val metricModel = models[metric]
            val loadedValues = metricModel
                ?.takeIf { it.min == null }
                ?.points
                ?.mapNotNull { it.value }
                .orEmpty()
            fullscreenYBounds(
                metric,
                state.scaleMode,
                metricModel?.min ?: loadedValues.minOrNull(),
                metricModel?.max ?: loadedValues.maxOrNull(),
                state.boundsByMetric[metric]?.min,
                state.boundsByMetric[metric]?.max,
                fahrenheit,
                currentMultiplier,
                valueScale
            )
        }
    }
    // Any key change cancels the running preparation and starts a new one on
    // `Dispatchers.Default`. `state` is captured as it was when the run started. An empty model
    // map yields null, and the effect below ignores null, so the previously shown data stays on
    // screen.
    val prepared by produceState<PreparedChartData?>(
        null,
        models,
        fahrenheit,
        currentMultiplier,
        valueScale,
        state.style,
        metrics,
        chartWidth,
        requestedCoordinates
    ) {
        value = models.takeIf { it.isNotEmpty() }?.let { readyModels ->
            withContext(Dispatchers.Default) {
                PreparedChartData.create(
                    state,
                    metrics,
                    valueScale,
                    fahrenheit,
                    currentMultiplier,
                    readyModels,
                    requestedCoordinates,
                    chartWidth
                )
            }
        }
    }
    // Show prepared data only when it still matches the current request and the chart is idle.
    LaunchedEffect(prepared, motion.active, models, requestedCoordinates) {
        val data = prepared ?: return@LaunchedEffect
        // Identity against `displayed` prevents reassigning the same result. Every other
        // comparison discards results built for older inputs that finished after the inputs
        // changed.
        if (
            !motion.active &&
            data !== displayed &&
            data.coordinates == requestedCoordinates &&
            data.range == state.range &&
            data.metrics == metrics &&
            data.style == state.style &&
            data.valueScale == valueScale &&
            data.fahrenheit == fahrenheit &&
            data.currentMultiplier == currentMultiplier &&
            data.models == models
        ) {
            // While a viewport change is pending, wait for data built for the new viewport.
            if (appliedCommand != state.viewportCommand || appliedRevision != viewportRevision) {
                // A model whose viewport differs from the state's viewport was built before the
                // new command, so it is skipped.
                if (data.models.values.any { it.viewport != state.viewport }) return@LaunchedEffect
            }
            // Records the window the user is looking at just before the data is replaced.
            if (viewportReady) {
                chartView?.let { chart ->
                    pendingViewport = fullscreenVisibleViewport(chart, coordinateRange, state.range)
                }
            }
            // Changing `displayed` changes `chartData`, which the AndroidView update block then
            // pushes into the chart.
            displayed = data
        }
    }
    val chartData = displayed?.data
    val events = displayed?.models?.get(state.metric)?.events ?: emptyList()
    // Groups event times by code. For example, code A at t1 and t2 plus code B at t3 gives {A:
    // [t1, t2], B: [t3]}.
    val eventMarkers = remember(events) {
        events.groupBy({ it.code }, { it.key.time })
    }
    // Stop the chart's fling once the visible window has held still for two frames.
    LaunchedEffect(chartView, motion.active) {
        val chart = chartView ?: return@LaunchedEffect
        if (!motion.active) return@LaunchedEffect
        // During motion, the chart is treated as ready once coordinates have been applied, so
        // visible-window reports keep flowing while the user pans.
        if (appliedCoordinates != null) {
            viewportReady = true
        }
        var previous: Triple<Float, Float, Float>? = null
        var stableFrames = 0
        while (motion.active) {
            // Suspends until the next frame, so the window is sampled exactly once per frame.
            withFrameNanos { }
            val current = Triple(chart.lowestVisibleX, chart.highestVisibleX, fullscreenChartTopY(chart))
            // Touching or any change in the lowest x, highest x or top y resets the count. The
            // first sample has no predecessor, so motion stops on the third consecutive identical
            // sample: 0, then 1, then 2.
            stableFrames = if (!motion.touching && current == previous) stableFrames + 1 else 0
            if (stableFrames >= 2) {
                (chart.chartTouchListener as? BarLineChartTouchListener)?.stopDeceleration()
                motion.active = false
            }
            previous = current
        }
    }
    // Formats one millisecond before `end` rather than `end` itself as the last described instant.
    val chartDescription = stringResource(
        R.string.history_chart_description_fullscreen,
        metricName,
        selectionFormatter.format(Instant.ofEpochMilli(state.viewport.start)),
        selectionFormatter.format(Instant.ofEpochMilli(state.viewport.end - 1L))
    )
    // When a new command or refresh arrives, reports are paused and any fling is stopped until the
    // update block has applied `fitScreen` for it.
    LaunchedEffect(state.viewportCommand, viewportRevision, chartView) {
        if (
            chartView != null &&
            (appliedCommand != state.viewportCommand || appliedRevision != viewportRevision)
        ) {
            viewportReady = false
            stopNativeMotion()
        }
    }
    // Sends one report once a real width is known and again on every new command. It uses the
    // chart's own window when that is current, and otherwise the state's viewport.
    LaunchedEffect(chartWidth, state.viewportCommand) {
        if (chartWidth > 1) {
            reportViewport(
                currentNativeViewport() ?: currentViewport,
                chartWidth,
                currentCommand
            )
        }
    }
    LaunchedEffect(chartState, chartView, chartWidth) {
        // Emits only while the chart shows the latest command and revision. `distinctUntilChanged`
        // collapses repeated identical windows, and `filterNotNull` drops the periods when the
        // chart is not ready. A width change restarts collection.
        snapshotFlow {
            if (
                viewportReady &&
                currentCommand == appliedCommand &&
                viewportRevision == appliedRevision
            ) {
                Triple(
                    chartState.lowestVisibleX to chartState.highestVisibleX,
                    appliedCoordinates,
                    appliedCommand to appliedRevision
                )
            } else {
                null
            }
        }
            .distinctUntilChanged()
            .filterNotNull()
            .collect {
                // The command is reported along with the window so the receiver can tell which
                // command this window belongs to.
                reportViewport(
                    currentNativeViewport() ?: currentViewport,
                    chartWidth,
                    currentCommand
                )
            }
    }
    if (settingsDialog != null && applicationDialogsAllowed()) {
        // Confirm applies all drafts together, and a log draft becomes linear when log scale is
        // unavailable. The metric and comparison drafts have no controls here, so confirm sends
        // back the values copied when the dialog opened. Cancel discards all drafts.
        AlertDialog(
            onDismissRequest = { settingsDialog = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        onScaleModeChange(scaleModeDraft)
                        onStyleChange(styleDraft)
                        onMetricChange(metricDraft)
                        onComparisonChange(comparisonDraft)
                        onSetValueScale(
                            if (logAvailable) valueScaleDraft else ChartValueScale.LINEAR
                        )
                        settingsDialog = null
                    }
                ) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { settingsDialog = null }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(settingsDialog.orEmpty()) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    ChartScaleMode.entries.forEach { mode ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = scaleModeDraft == mode,
                                    onClick = { scaleModeDraft = mode }
                                ),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // `onClick` is null so the Row's `selectable` handles the tap and the
                            // whole row acts as one target.
                            RadioButton(selected = scaleModeDraft == mode, onClick = null)
                            Text(text = scaleLabel(mode), style = typography.bodyMedium)
                        }
                    }
                    ChartDrawingStyle.entries.forEach { drawingStyle ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = styleDraft == drawingStyle,
                                    onClick = { styleDraft = drawingStyle }
                                ),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = styleDraft == drawingStyle, onClick = null)
                            Text(text = drawingStyle.name, style = typography.bodyMedium)
                        }
                    }
                    ChartValueScale.entries.forEach { scale ->
                        val enabled = logAvailable || scale != ChartValueScale.LOGARITHMIC
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = valueScaleDraft == scale,
                                    enabled = enabled,
                                    onClick = { valueScaleDraft = scale }
                                ),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = valueScaleDraft == scale,
                                onClick = null,
                                enabled = enabled
                            )
                            Text(
                                text = scale.name,
                                style = typography.bodyMedium,
                                color = if (enabled) scheme.onSurface else scheme.onSurface.copy(alpha = 0.38f)
                            )
                        }
                    }
                }
            }
        )
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = metricTitle, maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null
                        )
                    }
                },
                actions = {
                    TextButton(
                        onClick = {
                            scaleModeDraft = state.scaleMode
                            styleDraft = state.style
                            metricDraft = state.metric
                            comparisonDraft = state.comparison
                            valueScaleDraft = state.valueScale
                            settingsDialog = yAxisModeDescription
                        }
                    ) {
                        // Opening the dialog first re-copies the drafts from the current state, so
                        // earlier cancelled edits are not shown again.
                        Text(scaleDescription)
                    }
                    IconButton(
                        onClick = {
                            stopNativeMotion()
                            viewportReady = false
                            viewportRevision += 1
                        }
                    ) {
                        // Refresh stops any fling, pauses reports and bumps the revision. The
                        // update block then sees a mismatch and runs `fitScreen` again without
                        // needing a new command.
                        Icon(imageVector = Icons.Filled.Refresh, contentDescription = null)
                    }
                    IconButton(
                        onClick = { onExport(metricName, zoneId) },
                        enabled = chartData != null
                    ) {
                        // Export is enabled only once chart data is on screen.
                        Icon(imageVector = Icons.Filled.Share, contentDescription = null)
                    }
                }
            )
        },
        containerColor = scheme.background
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // The measured width feeds both the preparation of data and the viewport reports.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .onSizeChanged { chartWidth = it.width }
                    .semantics { contentDescription = chartDescription }
            ) {
                // The factory runs once, so the listener reaches the latest selection callback
                // through the `rememberUpdatedState` wrapper rather than capturing the first one.
                AndroidView(
                    factory = { viewContext ->
                        LineChart(viewContext).also { chart ->
                            chart.setOnChartValueSelectedListener(
                                object : OnChartValueSelectedListener {
                                    override fun onValueSelected(e: Entry?, h: Highlight?) {
                                        // Entry data that is not a HistoryKey is reported as null.
                                        // Chart taps pass false, while the step buttons below pass
                                        // true.
                                        currentOnChartSelection(e?.data as? HistoryKey, false)
                                    }

                                    override fun onNothingSelected() {
                                        currentOnChartSelection(null, false)
                                    }
                                }
                            )
                            chartView = chart
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { chart ->
                        chart.xAxis.typeface = labelTypeface
                        chart.xAxis.textSize = labelTextSize
                        chart.axisLeft.typeface = labelTypeface
                        chart.axisLeft.textSize = labelTextSize
                        chart.data = chartData
                        if (appliedCommand != state.viewportCommand || appliedRevision != viewportRevision) {
                            // Runs only for a new command or revision, so ordinary data refreshes
                            // keep the user's zoom and pan. The applied command, revision and
                            // coordinates are recorded before `viewportReady` turns true, so that
                            // reports use the coordinates this reset was made with.
                            chart.fitScreen()
                            appliedCommand = state.viewportCommand
                            appliedRevision = viewportRevision
                            appliedCoordinates = coordinateRange
                            viewportReady = true
                        } else if (appliedCoordinates != coordinateRange) {
                            // Data on rebased coordinates shows the window captured before it
                            // was swapped in, and later reports convert with its coordinates.
                            pendingViewport?.let { window ->
                                restoreFullscreenViewport(chart, coordinateRange, window, fullscreenChartTopY(chart))
                            }
                            pendingViewport = null
                            appliedCoordinates = coordinateRange
                        }
                        chart.invalidate()
                    }
                )
                // Shown until the first prepared data has been moved into `displayed`.
                if (chartData == null) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(
                    onClick = {
                        points.getOrNull(selectedIndex - 1)?.let { onSelectPoint(it.key, true) }
                    },
                    enabled = selectedIndex > 0
                ) {
                    Text(previousPointDescription)
                }
                TextButton(
                    onClick = {
                        chartView?.let { chart ->
                            val span = chart.highestVisibleX - chart.lowestVisibleX
                            // Shifts the view by half a window. For example, if 100..300 is
                            // visible, the span is 200 and the left edge moves to 0.
                            chart.moveViewToX(chart.lowestVisibleX - span / 2)
                        }
                    }
                ) {
                    Text(panLeftDescription)
                }
                TextButton(
                    onClick = {
                        chartView?.let { chart ->
                            val span = chart.highestVisibleX - chart.lowestVisibleX
                            // With 100..300 visible, the left edge moves to 200, half a window to
                            // the right.
                            chart.moveViewToX(chart.lowestVisibleX + span / 2)
                        }
                    }
                ) {
                    Text(panRightDescription)
                }
                TextButton(
                    onClick = {
                        points.getOrNull(selectedIndex + 1)?.let { onSelectPoint(it.key, true) }
                    },
                    enabled = selectedIndex < points.lastIndex
                ) {
                    Text(nextPointDescription)
                }
                // A separate action from the top bar's export button, which passes the metric name
                // and the time zone.
                IconButton(onClick = onShare) {
                    Icon(imageVector = Icons.Filled.Share, contentDescription = null)
                }
            }
        }
    }
}
