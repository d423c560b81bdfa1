/*
 * The fullscreen chart's x axis renderer: besides the axis grid it draws the logged events of the
 * shown range under the data, reboots as columns of dots and charger connections and
 * disconnections as dashed vertical lines, thinned by forEachHistoryEventMarker. updateEvents
 * hands it the event times by event code, the time axis that turns them into x values and the
 * marker colour.
 */
package codes.swistak.batterymonitor.ui.history

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import codes.swistak.batterymonitor.logs.DetailedHistoryTimeAxis
import codes.swistak.batterymonitor.ui.components.ConnectedMarkerDash
import codes.swistak.batterymonitor.ui.components.DisconnectedMarkerDash
import codes.swistak.batterymonitor.ui.components.PowerMarkerGap
import codes.swistak.batterymonitor.ui.components.PowerMarkerStrokeWidth
import codes.swistak.batterymonitor.ui.components.RebootMarkerRadius
import codes.swistak.batterymonitor.ui.components.RebootMarkerSpacing
import codes.swistak.batterymonitor.ui.components.forEachHistoryEventMarker
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.renderer.XAxisRenderer

internal class FullscreenEventRenderer(chart: LineChart) :
    XAxisRenderer(chart.viewPortHandler, chart.xAxis, chart.getTransformer(YAxis.AxisDependency.LEFT)) {
    /**
     * Converts the dp sizes of the marker constants to pixels. For example, a 3 dp value at
     * density 2.0 becomes 6 px.
     */
    private val density = chart.resources.displayMetrics.density
    /**
     * One Paint serves both kinds of marker. Each branch below therefore sets the style and path
     * effect again before drawing, so settings from the previous marker do not carry over.
     */
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Event times, keyed by event code. They stay empty until updateEvents is called.
     */
    private var markers: Map<Int, List<Long>> = emptyMap()
    /**
     * While this is null, renderGridLines draws only the grid and returns before drawing any
     * markers.
     */
    private var timeAxis: DetailedHistoryTimeAxis? = null

    /**
     * Only replaces the stored values and does not redraw anything itself. The new markers appear
     * the next time the chart draws its grid lines.
     */
    fun updateEvents(markers: Map<Int, List<Long>>, timeAxis: DetailedHistoryTimeAxis, color: Int) {
        this.markers = markers
        this.timeAxis = timeAxis
        markerPaint.color = color
    }

    override fun renderGridLines(c: Canvas) {
        // The grid is drawn first, so the markers are painted over the grid lines.
        super.renderGridLines(c)
        val axis = timeAxis ?: return
        val handler = mViewPortHandler
        val radius = RebootMarkerRadius.value * density
        val spacing = RebootMarkerSpacing.value * density
        // Both dash patterns share the same gap and differ only in dash length. They are rebuilt
        // on every draw from the current density.
        val connected = DashPathEffect(floatArrayOf(ConnectedMarkerDash.value * density, PowerMarkerGap.value * density), 0f)
        val disconnected = DashPathEffect(floatArrayOf(DisconnectedMarkerDash.value * density, PowerMarkerGap.value * density), 0f)
        c.save()
        // Clipping to the content rectangle keeps dots and dashed lines out of the axis label
        // area. The save before it and the restore at the end stop this clip from affecting
        // anything the chart draws afterwards.
        c.clipRect(handler.contentLeft, handler.contentTop, handler.contentRight, handler.contentBottom)
        // Each time is turned into a pixel x in two steps: timeAxis.x maps it to a chart x value,
        // then the left-axis transformer maps that to pixels. The content edges, dot radius and
        // stroke width go along with it.
        forEachHistoryEventMarker(
            markers,
            handler.contentLeft,
            handler.contentRight,
            radius,
            PowerMarkerStrokeWidth.value * density,
            { mTrans.pixelX(axis.x(it)) },
        ) { code, x ->
            if (code == -1) {
                markerPaint.style = Paint.Style.FILL
                markerPaint.pathEffect = null
                // Dots are stacked from one radius below the top down to one radius above the
                // bottom. For example, with content from 0 to 100, radius 5 and spacing 20, dots
                // are drawn at y 5, 25, 45, 65 and 85; 105 exceeds 95, so the loop stops.
                var y = handler.contentTop + radius
                while (y <= handler.contentBottom - radius) {
                    c.drawCircle(x, y, radius, markerPaint)
                    y += spacing
                }
            } else {
                markerPaint.style = Paint.Style.STROKE
                markerPaint.strokeWidth = PowerMarkerStrokeWidth.value * density
                // Code 2 gets the connected dash pattern. Every other code apart from -1 gets the
                // disconnected pattern.
                markerPaint.pathEffect = if (code == 2) connected else disconnected
                c.drawLine(x, handler.contentTop, x, handler.contentBottom, markerPaint)
            }
        }
        // Undoes the clip set up before the markers were drawn.
        c.restore()
    }
}
