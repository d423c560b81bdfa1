/*
 * Tests the fullscreen history chart at three levels: the LineData that fullscreenLineData builds
 * from chart models, the selection and panning steps of stepSelection and panWindow, and the
 * running FullscreenChartActivity over a real LogDatabase. model() wraps points in a
 * DetailedHistoryChartModel over a fixed 0 to 100_000 ms range, with min and max taken from the
 * non-null values. point() uses the same time for both parts of its HistoryKey. The step test
 * passes mutable states and recording lambdas, so each viewport change, selection, request count
 * and readiness flag can be checked after every call. The activity test finds the LineChart in the
 * view tree and drives zoom, drag, step and reset through it.
 */
package codes.swistak.batterymonitor.history

import android.content.Intent
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import codes.swistak.batterymonitor.forgetViewModelFactory
import codes.swistak.batterymonitor.launcher.ComposeRobolectric
import codes.swistak.batterymonitor.launcher.click
import codes.swistak.batterymonitor.logs.DetailedHistoryChartModel
import codes.swistak.batterymonitor.logs.HistoryKey
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryPoint
import codes.swistak.batterymonitor.logs.HistoryRangeState
import codes.swistak.batterymonitor.logs.LogDatabase
import codes.swistak.batterymonitor.logs.LogRecord
import codes.swistak.batterymonitor.ui.history.ChartDrawingStyle
import codes.swistak.batterymonitor.ui.history.ChartValueScale
import codes.swistak.batterymonitor.ui.history.FullscreenChartActivity
import codes.swistak.batterymonitor.ui.history.FullscreenChartMotion
import codes.swistak.batterymonitor.ui.history.FullscreenChartUiState
import codes.swistak.batterymonitor.ui.history.fullscreenLineData
import codes.swistak.batterymonitor.ui.history.panWindow
import codes.swistak.batterymonitor.ui.history.stepSelection
import codes.swistak.batterymonitor.waitUntil
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.YAxis
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class FullscreenChartTest {
    private var controller: ActivityController<FullscreenChartActivity>? = null

    @Before
    fun setUp() {
        forgetViewModelFactory()
        ComposeRobolectric.install()
    }

    @After
    fun tearDown() = ComposeRobolectric.uninstall(controller)

    /**
     * 100 seconds wide; the x values below are seconds from its start at 0.
     */
    private val range = HistoryRangeState(0L, 100_000L)

    /**
     * Min and max skip null values, so a gap never becomes a bound.
     */
    private fun model(metric: HistoryMetric, vararg points: HistoryPoint) = DetailedHistoryChartModel(
        range, range, metric, points.size.toLong(), points.toList(), emptyList(),
        points.mapNotNull { it.value }.minOrNull(), points.mapNotNull { it.value }.maxOrNull(), true,
    )

    private fun point(time: Long, value: Double?, segment: Long) = HistoryPoint(HistoryKey(time, time), value, segment)

    @Test
    fun lineDataSplitsSegmentsDropsGapsAndPutsTheComparisonOnTheRight() {
        // LEVEL has a gap at 2_000 ms that opens segment 1; TEMPERATURE has a single point to
        // serve as the comparison.
        val charts = mapOf(
            HistoryMetric.LEVEL to model(
                HistoryMetric.LEVEL, point(1_000, 50.0, 0), point(2_000, null, 1), point(3_000, 60.0, 1), point(4_000, 70.0, 1),
            ),
            HistoryMetric.TEMPERATURE to model(HistoryMetric.TEMPERATURE, point(1_000, 25.0, 0)),
        )
        val data = fullscreenLineData(
            charts, HistoryMetric.LEVEL, HistoryMetric.TEMPERATURE, range, ChartDrawingStyle.CONNECTED,
            ChartValueScale.LINEAR, true, 1, 1_000,
        )
        // The three data sets are segment 0, segment 1 and the comparison, in that order.
        val (first, second, comparison) = data.dataSets
        // The missing value splits the series; x values are seconds from the range start.
        assertEquals(listOf(1f), first.entries.map { it.x })
        assertEquals(listOf(3f to 60f, 4f to 70f), second.entries.map { it.x to it.y })
        // Each entry keeps its HistoryKey as its data.
        assertEquals(HistoryKey(3_000, 3_000), second.entries.first().data)
        // A one-point segment draws its circle; the comparison is dashed on the right axis, in °F.
        assertTrue(first.isDrawCirclesEnabled)
        assertEquals(YAxis.AxisDependency.RIGHT, comparison.axisDependency)
        assertEquals(HistoryMetric.TEMPERATURE.name, comparison.label)
        assertTrue(comparison.dashPathEffect != null && second.dashPathEffect == null)
        // 25 °C is 25 × 9/5 + 32 = 77 °F.
        assertEquals(77f, comparison.entries.single().y)

        // Without a comparison only the two segments remain.
        val points = fullscreenLineData(charts, HistoryMetric.LEVEL, null, range, ChartDrawingStyle.POINTS, ChartValueScale.LOGARITHMIC, false, 1, 1_000)
        assertEquals(2, points.dataSets.size)
        // In POINTS style the multi-point segment's line colour is transparent.
        assertEquals(Color.TRANSPARENT, points.dataSets[1].color)
        // The logarithmic scale stores log10 of each value, so 70 becomes about 1.845.
        assertEquals(kotlin.math.log10(70f), points.dataSets[1].entries.last().y, 1e-4f)
        // Comparing a metric with itself is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            fullscreenLineData(charts, HistoryMetric.LEVEL, HistoryMetric.LEVEL, range, ChartDrawingStyle.CONNECTED, ChartValueScale.LINEAR, false, 1, 1_000)
        }
    }

    @Test
    fun stepsSelectNeighboursMoveTheWindowAndPanAtTheEnds() {
        // Points at 10, 50 and 95 seconds; only the middle one lies inside the 40 to 60 second
        // viewport.
        val points = listOf(point(10_000, 1.0, 0), point(50_000, 2.0, 0), point(95_000, 3.0, 0))
        val ui = FullscreenChartUiState(range, "custom", HistoryMetric.LEVEL, viewport = HistoryRangeState(40_000, 60_000))
        val selected = mutableListOf<HistoryKey?>()
        val viewports = mutableListOf<HistoryRangeState>()
        val motion = FullscreenChartMotion()
        // Starts non-null so the test can see a step clear it.
        val pending = mutableStateOf<HistoryRangeState?>(HistoryRangeState(1, 2))
        val ready = mutableStateOf(true)
        val requests = mutableIntStateOf(0)
        // The lambdas record each requested viewport and selected key; state defaults to the
        // unchanged ui, so every step sees the 40_000..60_000 viewport.
        fun step(index: Int, earlier: Boolean, state: FullscreenChartUiState = ui) = stepSelection(
            index, points, { viewport, _ -> viewports += viewport }, state, { key, _ -> selected += key }, motion,
            pending, mutableStateOf<LineChart?>(null), ready, requests, mutableIntStateOf(800), earlier,
        )

        // Nothing selected: earlier starts at the last point, which lies outside the window, so
        // the window moves around it (kept inside the range).
        assertTrue(step(-1, earlier = true))
        assertEquals(HistoryKey(95_000, 95_000), selected.last())
        // Centred on 95_000, the 20_000-wide window would be 85_000..105_000; held inside the
        // range it becomes 80_000..100_000.
        assertEquals(HistoryRangeState(80_000, 100_000), viewports.last())
        // Moving the window also bumps requests, clears pending and sets ready to false.
        assertEquals(1, requests.intValue)
        assertNull(pending.value)
        assertFalse(ready.value)
        // A neighbour inside the window is selected without moving it.
        assertTrue(step(0, earlier = false))
        assertEquals(HistoryKey(50_000, 50_000), selected.last())
        assertEquals(1, viewports.size)
        // Past the first point the window pans instead: centred on the moment before it.
        assertTrue(step(0, earlier = true))
        // No point comes before index 0, so the window moves back instead: still 20_000 wide,
        // centred on 39_999, one ms before its start at 40_000.
        assertEquals(HistoryRangeState(29_999, 49_999), viewports.last())
        // At the range's start there is nowhere to pan.
        val atStart = ui.copy(viewport = HistoryRangeState(0, 20_000))
        // With the window at 0..20_000 there is no earlier time, so both calls return false.
        assertFalse(step(0, earlier = true, state = atStart))
        assertFalse(panWindow(atStart, { _, _ -> }, motion, pending, mutableStateOf(null), ready, requests, mutableIntStateOf(1), true))
        // Only the first two steps selected anything.
        assertEquals(2, selected.size)
    }

    /**
     * Searches the view tree depth first and returns the first LineChart, or null if there is
     * none.
     */
    private fun findChart(view: View): LineChart? = when (view) {
        is LineChart -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findChart(view.getChildAt(it)) }
        else -> null
    }

    @Test
    @Config(qualifiers = "w900dp-h480dp-land")
    fun opensOnTheMetricDrawsItZoomsAndSteps() {
        val context = RuntimeEnvironment.getApplication()
        // Forty records one minute apart from 100_000 ms, with levels 50 to 89.
        LogDatabase(context).use { database ->
            database.addLogs((0 until 40).map { LogRecord(3, 50 + it, 100_000L + it * 60_000L, 250, 4_000) }.asSequence())
        }
        // The range covers exactly the forty minutes of records.
        val intent = FullscreenChartActivity.intent(
            context, HistoryMetric.LEVEL, HistoryRangeState(100_000L, 100_000L + 40 * 60_000L), "custom",
        ).setClass(context, FullscreenChartActivity::class.java)
        controller = Robolectric.buildActivity(FullscreenChartActivity::class.java, intent).setup()
        val activity = controller!!.get()
        // Waits until all 40 points are in the chart's data.
        waitUntil("the drawn chart") { findChart(activity.window.decorView)?.data?.dataSets?.sumOf { it.entryCount } == 40 }
        val chart = findChart(activity.window.decorView)!!
        assertEquals(50f, chart.data.dataSets.single().entries.first().y)
        // The chart is really drawn.
        chart.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(chart.width.coerceAtLeast(1), chart.height.coerceAtLeast(1), android.graphics.Bitmap.Config.ARGB_8888)))
        // Over forty minutes of data, the visible span must exceed 2_000.
        val fullSpan = chart.highestVisibleX - chart.lowestVisibleX
        assertTrue("span $fullSpan", fullSpan > 2_000f)

        activity.click("Zoom in")
        waitUntil("the zoom") { chart.highestVisibleX - chart.lowestVisibleX < fullSpan * 0.8f }
        // One zoom step divides the span by 1.4, with a tolerance of 2 % of the full span.
        assertEquals(fullSpan / 1.4f, chart.highestVisibleX - chart.lowestVisibleX, fullSpan * 0.02f)

        // A drag pans the window to earlier times, and the view model takes the new viewport.
        val before = activity.viewModel.state.value!!.viewport
        // Recorded to show that the chart itself moved, not only the view model.
        val low = chart.lowestVisibleX
        // From the chart's centre: a down event, five moves of 60 px each to the right, and an up
        // event at +300 px, 400 ms apart; dragging right brings earlier times into view.
        val (x, y) = chart.width / 2f to chart.height / 2f
        (0..6).forEach { step ->
            val action = when (step) { 0 -> MotionEvent.ACTION_DOWN; 6 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            chart.dispatchTouchEvent(MotionEvent.obtain(0L, step * 400L, action, x + minOf(step, 5) * 60f, y, 0))
        }
        waitUntil("the pan") { activity.viewModel.state.value!!.viewport.start < before.start }
        assertTrue(chart.lowestVisibleX < low)

        // With nothing selected, the step lands on the earliest record at 100_000 ms.
        activity.click("Next point")
        waitUntil("the selection") { activity.viewModel.state.value?.selectedKey != null }
        assertEquals(100_000L, activity.viewModel.state.value!!.selectedKey!!.time)

        activity.click("Reset view")
        // Reset view fits the chart again, bringing the span back to at least 99 % of its full
        // width.
        waitUntil("the fitted chart") { chart.highestVisibleX - chart.lowestVisibleX > fullSpan * 0.99f }
    }
}
