/*
 * Renders a widget trend as a bitmap with dashed grid lines, event markers, the value series and
 * optional axis labels, and caches each result under every input that changes its pixels. `bitmap`
 * derives a scale factor from a pixel budget and draws at reduced resolution while keeping logical
 * coordinates. It lays out the plot area, then draws the markers, the series and finally the
 * labels in that order, so later layers cover earlier ones. `payloadPixelBudget` and
 * `variantPixelBudget` produce that budget: first from the display size, then split across widget
 * sizes by area. `timeTicks`, `timePosition`, `axisValues` and `runs` are pure helpers that the
 * drawing code calls.
 */
package codes.swistak.batterymonitor.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.RectF
import android.hardware.display.DisplayManager
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import android.util.LruCache
import android.util.TypedValue
import android.view.Display
import android.view.View
import androidx.core.graphics.createBitmap
import androidx.core.graphics.withClip
import androidx.core.graphics.withTranslation
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistorySeries
import codes.swistak.batterymonitor.ui.components.HistoryChartScale
import codes.swistak.batterymonitor.ui.components.chartValue
import codes.swistak.batterymonitor.ui.components.ConnectedMarkerDash
import codes.swistak.batterymonitor.ui.components.DisconnectedMarkerDash
import codes.swistak.batterymonitor.ui.components.forEachHistoryEventMarker
import codes.swistak.batterymonitor.ui.components.historyAxisFormatter
import codes.swistak.batterymonitor.ui.components.historyChartScale
import codes.swistak.batterymonitor.ui.components.historyMarkerTimes
import codes.swistak.batterymonitor.ui.components.PowerMarkerGap
import codes.swistak.batterymonitor.ui.components.RebootMarkerRadius
import codes.swistak.batterymonitor.ui.components.RebootMarkerSpacing
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sqrt

internal object WidgetTrendChart {
  /**
   * Cache key holding every input that affects the rendered pixels, including density, text size,
   * locale and zone. Data-class equality means two calls with equal keys share one cached bitmap.
   */
  private data class ChartKey(
    val trend: WidgetTrend,
    val width: Int,
    val height: Int,
    val density: Float,
    val textSize: Float,
    val scaleFactor: Double,
    val locale: Locale,
    val zone: ZoneId,
    val showYAxis: Boolean,
    val compact: Boolean,
    val lineColor: Int,
    val gridColor: Int,
    val axisColor: Int,
    val fahrenheit: Boolean,
    val currentMultiplier: Int
  )

  /**
   * Capacity is measured in bytes because sizeOf returns each bitmap's allocation size, so about
   * 16 MiB of bitmaps stay cached before least-recently-used entries are evicted.
   */
  private val cache =
    object : LruCache<ChartKey, Bitmap>(16 * 1024 * 1024) {
      override fun sizeOf(key: ChartKey, bitmap: Bitmap): Int = bitmap.allocationByteCount
    }

  /**
   * Synchronized on the object, so concurrent callers render and touch the shared cache one at a
   * time.
   */
  @Synchronized
  fun bitmap(
    context: Context,
    trend: WidgetTrend,
    width: Int,
    height: Int,
    showYAxis: Boolean,
    compact: Boolean,
    lineColor: Int,
    gridColor: Int,
    axisColor: Int,
    pixelBudget: Int,
    fahrenheit: Boolean,
    currentMultiplier: Int
  ): Bitmap {
    val resources = context.resources
    val displayMetrics = resources.displayMetrics
    val density = displayMetrics.density
    val textSize = TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_SP,
      11f,
      displayMetrics
    )
    val locale = resources.configuration.locales.get(0)
    val zone = ZoneId.systemDefault()
    // Limits the longer side to min(4096, budget) pixels. The square root below limits total area.
    // For example, 1000×400 with a budget of 200000 gives 4.096 and 0.707, so the factor is 0.707
    // and the render is 707×282, about 199k pixels.
    val sideScale = min(
      4096.0,
      pixelBudget.toDouble()
    ) / maxOf(width, height)
    val scaleFactor =
      sideScale.coerceAtMost(sqrt(pixelBudget.toDouble() / (width.toDouble() * height))).coerceAtMost(1.0)
    val key = ChartKey(
      trend, width, height, density, textSize, scaleFactor, locale, zone,
      showYAxis, compact, lineColor, gridColor, axisColor, fahrenheit, currentMultiplier
    )
    // On a cache miss the chart is drawn once. On API 31 and later the asShared form is what gets
    // cached and returned.
    return cache[key] ?: run {
      // At least 1×1, so a tiny scale factor still yields a valid bitmap.
      val renderWidth = (width * scaleFactor).toInt().coerceAtLeast(1)
      val renderHeight = (height * scaleFactor).toInt().coerceAtLeast(1)
      // DENSITY_NONE stops the bitmap from being rescaled for screen density when it is drawn.
      val source = createBitmap(renderWidth, renderHeight).apply { this.density = Bitmap.DENSITY_NONE }
      Canvas(source).apply {
        val drawScale = scaleFactor.toFloat()
        // All later coordinates use the logical width and height, and the canvas scale maps them
        // onto the smaller bitmap.
        scale(drawScale, drawScale)

        val labelPaint = TextPaint(
          Paint.ANTI_ALIAS_FLAG
        ).apply {
          color = axisColor
          this.textSize = textSize
          textLocale = locale
        }
        val rtl = TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL
        val textDir = if (rtl) TextDirectionHeuristics.FIRSTSTRONG_RTL else TextDirectionHeuristics.FIRSTSTRONG_LTR
        val metrics = labelPaint.fontMetricsInt
        val textHeight = (metrics.descent - metrics.ascent).toFloat()
        val xGap = 4f * density
        val labelGap = 6f * density
        val inset = 3f * density
        // The level metric always has an axis. Other metrics have one only when the trend carries
        // a minimum.
        val hasYAxis = trend.metric == HistoryMetric.LEVEL || trend.min != null
        // Y labels are shown only if one text row plus top and bottom insets fits in the height.
        val yAxisLabels = showYAxis && hasYAxis && inset + textHeight + inset <= height
        val plotTop = if (yAxisLabels) {
          // Outside compact mode, the top padding is at least half a text height, so a label
          // centred on the maximum line is not cut off.
          if (compact) inset else max(inset, textHeight / 2f)
        } else {
          inset
        }

        // The bottom edge mirrors the top padding. Space for x labels is subtracted later in
        // layoutPlot.
        val plotBottomNeutral = height - plotTop
        // Level without a minimum gets a fixed 0–100 scale. Otherwise the scale is derived from
        // the trend's min and max.
        val yScale = if (trend.metric == HistoryMetric.LEVEL && trend.min == null) {
          HistoryChartScale(0.0, 100.0, emptyList())
        } else {
          historyChartScale(
            HistorySeries(emptyList(), trend.min, trend.max),
            trend.metric,
            fahrenheit,
            currentMultiplier
          )
        }
        val yFormatter = NumberFormat.getNumberInstance(locale).apply {
          maximumFractionDigits = if (trend.metric == HistoryMetric.LEVEL) 1 else 3
        }

        // Rounds the measured width up and adds one pixel. drawLabel passes this as the layout
        // width.
        fun labelWidth(value: String) = ceil(Layout.getDesiredWidth(value, labelPaint)).toFloat() + 1f

        // Uses a StaticLayout so text direction follows the locale. Padding is off, so top is the
        // ascent line of the text.
        fun drawLabel(value: String, left: Float, top: Float) {
          val layout = StaticLayout.Builder.obtain(value, 0, value.length, labelPaint, labelWidth(value).toInt())
            .setTextDirection(textDir).setIncludePad(false).build()
          withTranslation(left, top) { layout.draw(this) }
        }

        // Returns the plot rectangle and the y labels that fit. When rotateXLabels is true, a text
        // row plus gap is reserved at the bottom.
        fun layoutPlot(rotateXLabels: Boolean): Pair<RectF, List<Pair<Double, String>>> {
          val bottomPadding = if (rotateXLabels) textHeight + xGap else 0f
          val bounds = RectF(inset, plotTop, width - inset, plotBottomNeutral - bottomPadding)
          val labels = if (!yAxisLabels) {
            emptyList()
          } else {
            axisValues(
              yScale.minimum,
              yScale.maximum,
              compact || bounds.height() < textHeight + xGap,
              bounds.height() >= 2f * (textHeight + xGap)
            ).map { it to yFormatter.format(it) }
          }
          val labelsWidth = labels.maxOfOrNull { labelWidth(it.second) + labelGap } ?: 0f
          // Y labels are dropped entirely if they would leave less than 16 dp between the plot's
          // left and right edges.
          val axisWidth = if (bounds.right - inset - labelsWidth >= 16f * density) labelsWidth else 0f
          val visibleLabels = if (axisWidth > 0f) labels else emptyList()
          // The plot starts after the inset plus the label column.
          bounds.left = inset + axisWidth
          return bounds to visibleLabels
        }

        fun timeX(bounds: RectF, time: Long) =
          timePosition(time, trend.rangeStart, trend.rangeEnd, bounds.left, bounds.right)

        // Maps the scale maximum to bounds.top and the minimum to bounds.bottom. For example, on
        // 0–100 with top 10 and height 100, the value 75 maps to y = 35.
        fun valueY(bounds: RectF, value: Double): Float =
          bounds.top + (
            (yScale.maximum - value) / (yScale.maximum - yScale.minimum) * bounds.height()
            ).toFloat()

        // requireNotNull holds for points from runs, which keeps only non-null values.
        fun valueAt(bounds: RectF, point: WidgetTrendPoint): Float =
          valueY(bounds, chartValue(requireNotNull(point.value), trend.metric, fahrenheit, currentMultiplier))

        // X labels are tried only if at least 16 dp of plot height remains after the top and
        // bottom padding, one text row and the gap.
        val xAxisLabels = height - 2f * plotTop - textHeight - xGap >=
          16f * density
        var (plot, yLabels) = layoutPlot(rotateXLabels = xAxisLabels)
        var xTicks = emptyList<TimeTick>()
        if (xAxisLabels) {
          val formatter = historyAxisFormatter(trend.rangeEnd - trend.rangeStart, locale, zone)
          xTicks = timeTicks(
            trend.rangeStart, trend.rangeEnd, plot.left, plot.right, xGap,
            { formatter.format(Instant.ofEpochMilli(it)) }, ::labelWidth
          )
        }
        // When no tick count fits, the plot is laid out again without the bottom reserve, so it
        // uses the full height.
        if (xAxisLabels && xTicks.isEmpty()) {
          val flatLayout = layoutPlot(rotateXLabels = false)
          plot = flatLayout.first
          yLabels = flatLayout.second
        }
        // Nothing is drawn when the layout leaves no positive plot area.
        if (plot.width() > 0f && plot.height() > 0f) {
          val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = gridColor
            strokeWidth = density
            style = Paint.Style.STROKE
            pathEffect = DashPathEffect(floatArrayOf(inset, 5f * density), 0f)
          }
          // Grid lines always use the minimum, middle and maximum (or the middle alone when
          // compact), even if the labels were dropped.
          if (hasYAxis) axisValues(yScale.minimum, yScale.maximum, compact).forEach { value ->
            val y = valueY(plot, value)
            drawLine(plot.left, y, plot.right, y, gridPaint)
          }
          val connectedEffect =
            DashPathEffect(floatArrayOf(ConnectedMarkerDash.value * density, PowerMarkerGap.value * density), 0f)
          val disconnectedEffect =
            DashPathEffect(floatArrayOf(DisconnectedMarkerDash.value * density, PowerMarkerGap.value * density), 0f)
          val markerRadius = RebootMarkerRadius.value * density
          val markerSpacing = RebootMarkerSpacing.value * density
          // Event markers, clipped to the plot and drawn beneath the series.
          gridPaint.color = axisColor
          withClip(plot) {
            forEachHistoryEventMarker(
              historyMarkerTimes(trend.events),
              plot.left,
              plot.right,
              markerRadius,
              density,
              { timeX(plot, it) }
            ) { event, x ->
              when (event) {
                -1 -> {
                  // Draws a column of filled dots spaced markerSpacing apart, from one radius
                  // below the top to one radius above the bottom. Style and dash are reset because
                  // the paint is shared with the other marker kinds.
                  gridPaint.style = Paint.Style.FILL
                  gridPaint.pathEffect = null
                  val first = plot.top + markerRadius
                  val last = plot.bottom - markerRadius
                  var y = first
                  while (y <= last) {
                    drawCircle(x, y, markerRadius, gridPaint)
                    y += markerSpacing
                  }
                }
                // A full-height dashed vertical line. Event 2 uses the connected dash pattern and
                // event 0 the disconnected one, and the stroke style is restored after any dot
                // column.
                0, 2 -> {
                  gridPaint.style = Paint.Style.STROKE
                  gridPaint.pathEffect = if (event == 2) connectedEffect else disconnectedEffect
                  drawLine(x, plot.top, x, plot.bottom, gridPaint)
                }
              }
            }
          }
          val series = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = lineColor
            strokeWidth = 2f * density
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            pathEffect = null
          }
          // Each run is drawn on its own, so gaps between runs stay unbridged.
          runs(trend.points, trend.rangeStart, trend.rangeEnd, trend.metric).forEach { run ->
            if (run.size == 1) {
              // A lone point becomes a filled dot with radius equal to the 2 dp stroke width, so
              // it stays visible.
              series.style = Paint.Style.FILL
              drawCircle(timeX(plot, run[0].time), valueAt(plot, run[0]), series.strokeWidth, series)
            } else {
              series.style = Paint.Style.STROKE
              val path = Path().apply {
                moveTo(timeX(plot, run.first().time), valueAt(plot, run.first()))
                for (index in 1 until run.size) {
                  lineTo(timeX(plot, run[index].time), valueAt(plot, run[index]))
                }
              }
              drawPath(path, series)
            }
          }

          // Each label ends labelGap left of the plot and is vertically centred on its value's
          // grid line.
          yLabels.forEach { (value, label) ->
            drawLabel(label, plot.left - labelGap - labelWidth(label), valueY(plot, value) - textHeight / 2f)
          }
          // X labels sit xGap below the plot, at the left edges computed by timeTicks.
          xTicks.forEach { drawLabel(it.label, it.left, plot.bottom + xGap) }
        }
      }
      (if (Build.VERSION.SDK_INT >= 31) source.asShared() else source).also { cache.put(key, it) }
    }
  }

  /**
   * Uses the default display's real size and falls back to displayMetrics when it cannot be read,
   * because the Point then stays 0. The product is clamped to 1..4,194,304. For example, 1080×2400
   * gives 2,592,000, while 1440×3200 is capped.
   */
  fun payloadPixelBudget(context: Context): Int {
    val size = Point()
    context.getSystemService(DisplayManager::class.java)
      ?.getDisplay(Display.DEFAULT_DISPLAY)
      ?.getRealSize(size)
    val metrics = context.resources.displayMetrics
    val width = if (size.x > 0) size.x else metrics.widthPixels
    val height = if (size.y > 0) size.y else metrics.heightPixels
    return (width.toLong() * height).coerceIn(
      1L,
      4_194_304L
    ).toInt()
  }

  /**
   * Area in dp², computed as Long so the product cannot overflow Int.
   */
  private fun WidgetSize.area(): Long = widthDp.toLong() * heightDp

  /**
   * Reserves one pixel per variant, splits the rest by this size's share of total area, then adds
   * the one back. For example, a total of 1000 across areas 100 and 300 gives this 100-area size 1
   * + 998·100/400 = 250.
   */
  fun variantPixelBudget(
    total: Int,
    size: WidgetSize,
    variants: List<WidgetSize>
  ): Int {
    val restBytes = (total - variants.size).coerceAtLeast(0)
    return 1 + (
      restBytes.toLong() * size.area() / variants.sumOf { it.area() }
      ).toInt()
  }

  /**
   * x is the tick's time position. left and width describe the label box after anchoring.
   */
  internal data class TimeTick(val time: Long, val x: Float, val label: String, val left: Float, val width: Float)

  /**
   * Places evenly spaced time labels, the first anchored at its start and the last at its end so
   * they stay inside the plot; tries 4 labels down to 2 and returns none when no count fits
   * without overlapping.
   */
  internal fun timeTicks(
    rangeStart: Long,
    rangeEnd: Long,
    left: Float,
    right: Float,
    padding: Float,
    label: (Long) -> String,
    width: (String) -> Float
  ): List<TimeTick> {
    for (count in 4 downTo 2) {
      val ticks = List(count) { index ->
        val time = rangeStart + ((rangeEnd - 1 - rangeStart) * index.toDouble() / (count - 1)).roundToLong()
        val x = timePosition(time, rangeStart, rangeEnd, left, right)
        val text = label(time)
        val textWidth = width(text)
        val anchoredLeft = when (index) {
          0 -> x
          count - 1 -> x - textWidth
          else -> x - textWidth / 2f
        }
        TimeTick(time, x, text, anchoredLeft, textWidth)
      }
      // A count is accepted only if every label lies within [left, right] and neighbours are
      // separated by at least padding.
      if (
        ticks.all { it.left >= left && it.left + it.width <= right } &&
        ticks.zipWithNext().all { (series, next) -> series.left + series.width + padding <= next.left }
      ) {
        return ticks
      }
    }
    return emptyList()
  }

  /**
   * Map a sample time to its x position within [left, right] over the time range. Guards a
   * zero-width range (rangeEnd == rangeStart) against a divide-by-zero.
   */
  fun timePosition(
    time: Long,
    rangeStart: Long,
    rangeEnd: Long,
    left: Float,
    right: Float
  ): Float {
    val span = (rangeEnd - rangeStart).coerceAtLeast(1L)
    // Times outside the range map proportionally outside [left, right]. A one-millisecond span is
    // used when the range is empty or inverted.
    return left + ((time - rangeStart).toDouble() / span * (right - left)).toFloat()
  }

  /**
   * Compact mode yields only the midpoint. Otherwise the values run from maximum down to minimum,
   * for example [100, 50, 0] on 0–100, or [100, 0] without the middle.
   */
  internal fun axisValues(
    minimum: Double,
    maximum: Double,
    compact: Boolean,
    includeMinimum: Boolean = true
  ): List<Double> = when {
    compact -> listOf((minimum + maximum) / 2.0)
    includeMinimum -> listOf(maximum, (maximum + minimum) / 2.0, minimum)
    else -> listOf(maximum, minimum)
  }

  /**
   * Splits the points into drawable runs: invalid or out-of-range points break a run, as do
   * segment changes and non-increasing times, so such gaps are never bridged by one line.
   */
  internal fun runs(
    pointsIn: List<WidgetTrendPoint>,
    rangeStart: Long,
    rangeEnd: Long,
    metric: HistoryMetric
  ): List<List<WidgetTrendPoint>> {
    // previous is the last valid point kept, and an invalid point clears it so the next valid one
    // starts a new run.
    val out = mutableListOf<MutableList<WidgetTrendPoint>>()
    var previous: WidgetTrendPoint? = null
    for (point in pointsIn) {
      val value = point.value
      val valid = point.time in rangeStart..rangeEnd &&
        value != null &&
        value.isFinite() &&
        (metric != HistoryMetric.LEVEL || value in 0.0..100.0)
      if (!valid) {
        previous = null
        continue
      }
      // A new run starts after a gap, a segment change or a time that does not increase. For
      // example, times 1, 2, 2, 3 in one segment give runs [1, 2] and [2, 3].
      if (previous == null || previous.segment != point.segment || point.time <= previous.time) {
        out += mutableListOf(point)
      } else {
        out.last() += point
      }
      previous = point
    }
    return out
  }

}
