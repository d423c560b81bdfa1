/*
 * Builds the RemoteViews tree for a home-screen battery widget in one of three families: status,
 * measurements or trend. render resolves colours from the widget configuration, falling back to
 * shared preferences, and decides whether to use a compact layout from the dp size. It then
 * composes the header title and the footer (monitor state plus read time), and fills the
 * widget_body container with one family-specific content layout, sized from the body width and
 * height left over. preview calls render with appWidgetId 0, so no click intents are attached. The
 * remaining helpers supply labels, metric text, percent styling, dp conversion and layout
 * thresholds.
 */
package codes.swistak.batterymonitor.widgets

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import androidx.compose.ui.graphics.toArgb
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.common.DisplayStrings
import codes.swistak.batterymonitor.common.DurationFormatter
import codes.swistak.batterymonitor.common.operatingStatusLabel
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.monitoring.BatteryCurrent
import codes.swistak.batterymonitor.settings.LongDurationFormat
import codes.swistak.batterymonitor.settings.TemperatureUnit
import codes.swistak.batterymonitor.ui.components.historyValue
import codes.swistak.batterymonitor.ui.theme.batteryColorScheme
import codes.swistak.batterymonitor.ui.theme.brightness
import codes.swistak.batterymonitor.ui.theme.colorSource
import codes.swistak.batterymonitor.widgets.WidgetConfigurationKt.trendMetricLabel
import codes.swistak.batterymonitor.widgets.WidgetConfigurationKt.trendRangeLabel
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Holds no fields of its own; every call rebuilds the whole view tree from its arguments, the
 * preferences file and resources.
 */
internal object WidgetRenderer {
    /**
     * Width and height are in dp: every layout threshold compares against them, and they become
     * pixels only through dp(). monitorEnabled defaults to the snapshot's flag, or true when there
     * is no snapshot. A null payloadPixelBudget lets the trend chart use its own budget.
     */
    fun render(
        context: Context,
        appWidgetId: Int,
        family: WidgetFamily,
        config: WidgetConfiguration,
        data: WidgetSnapshot?,
        width: Int,
        height: Int,
        trend: WidgetTrend?,
        monitorEnabled: Boolean = data?.monitoringEnabled ?: true,
        payloadPixelBudget: Int? = null
    ): RemoteViews {
        // Registers the resources with DisplayStrings before any of the DisplayStrings formatting
        // calls below.
        DisplayStrings.setResources(context.resources)

        // Per-widget colour source and brightness win over the app-wide preference strings, which
        // are passed on as null when absent.
        val prefs = context.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)
        val source = config.colorSource
            ?: colorSource(prefs.getString("ui_color_source", null))
        val uiBrightness = config.brightness
            ?: brightness(prefs.getString("ui_brightness", null))
        val scheme = batteryColorScheme(context, source, uiBrightness)
        val primary = scheme.primary.toArgb()
        // The status family draws on the primary-container pair, so its text, background and even
        // its muted text all come from that pair; the other families use the surface colours.
        val onSurface = if (family == WidgetFamily.STATUS) scheme.onPrimaryContainer.toArgb() else scheme.onSurface.toArgb()
        val surface = if (family == WidgetFamily.STATUS) scheme.primaryContainer.toArgb() else scheme.surface.toArgb()
        val muted = if (family == WidgetFamily.STATUS) onSurface else scheme.onSurfaceVariant.toArgb()
        // For example, a 160×140 dp widget is compact because its height is under 148.
        val compact = usesCompactLayout(height, width)
        val unavailable = context.getString(R.string.current_unavailable)
        // An observation time of zero or less counts as no reading, so observedTimeText stays
        // null.
        val observedTimeText = data?.observedAtMillis
            ?.takeIf { it > 0L }
            ?.let { DisplayStrings.formatTime(context, Date(it)) }
        // Footer status precedence: disabled monitoring first, then stale data, then waiting when
        // there is no snapshot or no valid time. Fresh data gives null, so no status appears in
        // the footer.
        val stale = if (!monitorEnabled) {
            context.getString(R.string.current_monitor_disabled)
        } else if (data != null && observedTimeText != null) {
            if (data.isStale(System.currentTimeMillis())) {
                context.getString(R.string.current_stale)
            } else {
                null
            }
        } else {
            context.getString(R.string.current_waiting)
        }
        // Compact layouts use 8 dp padding on the start, end and bottom; the top is always 12 dp.
        val padding = if (compact) 8 else 12
        // Measurement widgets under 132 dp tall hide the header entirely and use a 48 dp end
        // padding.
        val compactMeasurements = family == WidgetFamily.MEASUREMENTS && height < 132
        // Prediction fields are used only on the status family with monitoring on and a fresh,
        // valid snapshot. Otherwise predictionData is null, and the status label, prediction and
        // extra all drop out.
        val predictionData = data?.takeIf {
            family == WidgetFamily.STATUS &&
                monitorEnabled &&
                canShowPrediction(it, System.currentTimeMillis())
        }
        val statusLabel = predictionData?.status?.let { operatingStatusLabel(it) }?.let { context.getString(it) }
        val contentWidth = width - padding * 2
        // Compact status widgets replace the group name with the operating status. A trend title
        // keeps "metric · range" only if it fits within contentWidth minus 62 dp; otherwise it
        // keeps just the metric.
        val baseTitle = when (family) {
            WidgetFamily.STATUS -> {
                if (statusLabel != null && compact) statusLabel else context.getString(R.string.nav_battery_group)
            }
            WidgetFamily.MEASUREMENTS -> context.getString(R.string.current_measurements)
            WidgetFamily.TREND -> {
                val metric = context.getString(trendMetricLabel(config.trendMetric))
                val hours = context.getString(trendRangeLabel(config.trendHours))
                "$metric · $hours".takeIf {
                    compactWidgetTitleFits(context, it, contentWidth - 62)
                } ?: metric
            }
        }
        val readAtText = observedTimeText?.let {
            context.getString(R.string.widget_read_at, it)
        }
        // The read time joins the title only on compact layouts other than compact measurements,
        // and only if the combined text fits. When it does, the footer leaves it out, so it is
        // never shown twice.
        val inlineTitle = readAtText
            ?.takeIf { compact && !compactMeasurements }
            ?.let { "$baseTitle · $it" }
            ?.takeIf { compactWidgetTitleFits(context, it, contentWidth - 62) }
        val title = inlineTitle ?: baseTitle
        // The non-null parts are joined with " · "; an empty result hides widget_age below.
        val footerText = listOfNotNull(stale, readAtText.takeIf { inlineTitle == null }).joinToString(" · ")
        val views = RemoteViews(context.packageName, R.layout.battery_widget)
        // Passes the configuration's layout direction down to the root so RTL locales mirror the
        // layout.
        views.setInt(
            R.id.widget_root,
            "setLayoutDirection",
            context.resources.configuration.layoutDirection
        )
        views.setInt(R.id.widget_surface, "setColorFilter", surface)
        // The opacity percent maps to 0–255 with integer math; for example, 80% gives 80*255/100 =
        // 204. The border uses the same alpha.
        views.setInt(
            R.id.widget_surface,
            "setImageAlpha",
            config.backgroundOpacityPercent * 255 / 100
        )
        views.setInt(R.id.widget_border, "setColorFilter", scheme.outlineVariant.toArgb())
        views.setInt(
            R.id.widget_border,
            "setImageAlpha",
            config.backgroundOpacityPercent * 255 / 100
        )
        val accent = if (family == WidgetFamily.STATUS) onSurface else primary
        views.setInt(R.id.widget_customize, "setColorFilter", accent)
        views.setInt(R.id.widget_family_icon, "setColorFilter", accent)
        views.setTextColor(R.id.widget_title, onSurface)
        views.setTextViewText(R.id.widget_title, title)
        // Two lines are allowed when the title carries the read time or is a trend title, since
        // those strings may wrap.
        views.setInt(
            R.id.widget_title,
            "setMaxLines",
            if (inlineTitle != null || family == WidgetFamily.TREND) {
                2
            } else {
                1
            }
        )
        // Shrinks a trend title from 12 sp down to 8 sp in 1 sp steps until it fits; if no size
        // fits, 8 sp is used.
        if (family == WidgetFamily.TREND && inlineTitle == null) {
            val fittingSize = (12 downTo 8).firstOrNull {
                compactWidgetTitleFits(context, title, contentWidth - 62, it.toFloat())
            } ?: 8
            views.setTextViewTextSize(R.id.widget_title, TypedValue.COMPLEX_UNIT_SP, fittingSize.toFloat())
        }
        // The footer view is removed from the layout entirely when there is no footer text.
        views.setViewVisibility(R.id.widget_age, if (footerText.isEmpty()) View.GONE else View.VISIBLE)
        views.setTextColor(R.id.widget_age, muted)
        views.setTextViewText(R.id.widget_age, footerText)
        // contentEnd is the end-side padding. In RTL the left and right values swap, so the wider
        // end padding of compact measurements stays on the end side.
        val contentEnd = if (compactMeasurements) 48 else padding
        val isRtl = context.resources.configuration.layoutDirection == android.util.LayoutDirection.RTL
        views.setViewPadding(
            R.id.widget_content,
            dp(context, if (isRtl) contentEnd else padding),
            dp(context, 12),
            dp(context, if (isRtl) padding else contentEnd),
            dp(context, padding)
        )
        views.setViewVisibility(R.id.widget_header, if (compactMeasurements) View.GONE else View.VISIBLE)
        // Body size in dp after padding, header and footer, coerced to at least 1. For example, a
        // 200 dp wide non-compact widget gives 200 - 12 - 12 = 176.
        val bodyWidth = (width - padding - contentEnd).coerceAtLeast(1)
        // Widgets at least 172 dp tall let the footer wrap to two lines; the footer height
        // subtracted below is measured with the same line limit.
        val footerLines = if (height >= 172) 2 else 1
        views.setInt(R.id.widget_age, "setMaxLines", footerLines)
        val headerHeight = if (compactMeasurements) 0 else 36
        val bodyHeight = (
            height - 12 - padding - headerHeight - if (footerText.isEmpty()) {
                0
            } else {
                // The footer height is measured at 11 sp over the body width, so a footer that
                // wraps reduces the body by its real height.
                widgetLabelHeightDp(context, footerText, bodyWidth, 11f, footerLines)
            }
        ).coerceAtLeast(1)
        // Clears widget_body so that each render adds exactly one content layout.
        views.removeAllViews(R.id.widget_body)
        views.setContentDescription(R.id.widget_customize, context.getString(R.string.widget_customize))
        // preview passes id 0, so previews get no click actions.
        if (appWidgetId != 0) {
            views.setOnClickPendingIntent(
                R.id.widget_root,
                WidgetActions.INSTANCE.open(context, appWidgetId, family, config)
            )
            views.setOnClickPendingIntent(
                R.id.widget_customize,
                WidgetActions.INSTANCE.configure(context, appWidgetId)
            )
        }
        // temperatureUnit holds a Boolean, the chosen unit's convertToFahrenheit flag, which is
        // passed to the formatters as the Fahrenheit switch. The widget's own unit wins over the
        // app preference.
        val temperatureUnit = TemperatureUnit.fromPreference(
            config.temperatureUnit ?: prefs.getString(
                "temperature_unit",
                context.getString(R.string.default_temperature_unit)
            )
        ).convertToFahrenheit
        // A missing or non-integer preference falls back to a multiplier of 1.
        val currentMultiplier = prefs.getString("battery_current_multiplier", "1")
            ?.toIntOrNull()
            ?: 1
        // snapshot is null when there is no reading or its time is not positive, so values render
        // as placeholders.
        val snapshot = data?.takeIf { it.observedAtMillis > 0L }
        when (family) {
            WidgetFamily.STATUS -> {
                views.setImageViewResource(R.id.widget_family_icon, R.drawable.ui_battery)
                val content = RemoteViews(context.packageName, R.layout.widget_status_content)
                content.setTextColor(R.id.widget_level, onSurface)
                content.setTextViewText(
                    R.id.widget_level,
                    styledPercent(context, snapshot?.levelPercent)
                )
                content.setTextColor(R.id.widget_status, onSurface)
                content.setTextViewText(R.id.widget_status, statusLabel.orEmpty())
                content.setViewVisibility(R.id.widget_status, if (compact || statusLabel == null) View.GONE else View.VISIBLE)
                val format = LongDurationFormat.fromPreference(prefs.getString("long_duration_format", null))
                // If the target is reached, the label comes from targetReachedLabel. If minutes
                // and a target exist, it shows "≈duration" followed by the until-target text;
                // otherwise it shows the no-prediction message. It is null when predictionData is
                // null.
                val prediction = predictionData?.let {
                    when {
                        predictionData.targetReached && predictionData.predictionTarget != null ->
                            context.getString(targetReachedLabel(predictionData), predictionData.predictionTarget)
                        predictionData.predictionMinutes != null && predictionData.predictionTarget != null ->
                            "≈${DurationFormatter.formatShort(context.resources, predictionData.predictionMinutes, format)} " +
                                context.getString(R.string.activity_until_target, predictionData.predictionTarget)
                        else -> context.getString(R.string.current_no_prediction)
                    }
                }
                content.setTextColor(R.id.widget_prediction, onSurface)
                content.setTextViewText(R.id.widget_prediction, prediction.orEmpty())
                // Compact widgets show the prediction only from 140 dp tall. Since compact means
                // under 148 tall or under 140 wide, that covers heights 140–147 and narrow tall
                // widgets.
                val predictionVisible = prediction != null && (!compact || height >= 140)
                content.setViewVisibility(R.id.widget_prediction, if (predictionVisible) View.VISIBLE else View.GONE)
                // Each extra is null, and hidden, when predictionData or the needed field is
                // missing.
                val extra = when (config.statusExtra) {
                    WidgetStatusExtra.NONE -> null
                    WidgetStatusExtra.TEMPERATURE ->
                        predictionData?.let { DisplayStrings.formatTemp(it.temperatureTenthsCelsius, temperatureUnit) }
                    WidgetStatusExtra.REMAINING_CHARGE ->
                        predictionData?.remainingChargeMicroampHours?.let {
                            context.getString(R.string.remaining_charge_value, DisplayStrings.formatChargeCompact(it.toLong()))
                        }
                }
                content.setTextColor(R.id.widget_extra, muted)
                content.setTextViewText(R.id.widget_extra, extra.orEmpty())
                content.setViewVisibility(R.id.widget_extra, if (extra == null) View.GONE else View.VISIBLE)
                // The battery cell is drawn only on non-compact layouts. Its height is the smaller
                // of bodyHeight - 4 and the height whose width is 40% of (bodyWidth - 8), capped
                // at 176. For example, with bodyWidth 176 and bodyHeight 120: 168*0.40/0.62068963
                // ≈ 108, and min(116, 108) = 108.
                val showCell = !compact
                // The battery cell is drawn with a fixed width-to-height ratio.
                val desiredCellHeight = minOf(
                    bodyHeight - 4,
                    minOf(((bodyWidth - 8) * 0.40f / 0.62068963f).toInt(), 176)
                ).coerceAtLeast(0)
                val cellHeight = if (showCell) desiredCellHeight else 0
                // A cell under 46 dp tall is hidden, and it then takes no width either.
                content.setViewVisibility(R.id.widget_battery_cell, if (showCell && cellHeight >= 46) View.VISIBLE else View.GONE)
                if (showCell && cellHeight >= 46) {
                    content.setImageViewBitmap(
                        R.id.widget_battery_cell,
                        widgetBatteryBitmap(context, cellHeight, onSurface, snapshot?.levelPercent)
                    )
                }
                // Reserves the cell's drawn width plus 8 dp; for example, a height of 108 gives
                // round(108*0.62068963) = 67, plus 8 = 75 dp.
                val cellWidth = if (showCell && cellHeight >= 46) (cellHeight * 0.62068963f).roundToInt() + 8 else 0
                // Shadows the outer contentWidth: this is the text column left beside the cell.
                val contentWidth = bodyWidth - cellWidth
                // When compact or without a status label, predictionLineHeight is 0; otherwise one
                // 12 sp line is reserved.
                val predictionLines = compact || statusLabel == null
                val predictionLineHeight = if (predictionLines) 0 else widgetLineHeightDp(context, 12f)
                val extraLineHeight = if (extra == null) 0 else widgetLineHeightDp(context, 13f)
                // A two-line prediction is allowed only if the body holds the reserved lines, two
                // 13 sp lines (shl 1 doubles one) and a 34 sp line measured with the true flag.
                val predictionMaxLines =
                    if (bodyHeight >= predictionLineHeight + extraLineHeight + (widgetLineHeightDp(context, 13f) shl 1) + widgetLineHeightDp(context, 34f, true)) {
                        2
                    } else {
                        1
                    }
                content.setInt(R.id.widget_prediction, "setMaxLines", predictionMaxLines)
                val predictionHeight = if (predictionVisible) {
                    prediction?.let {
                        widgetLabelHeightDp(context, it, contentWidth, 13f, predictionMaxLines)
                    } ?: 0
                } else {
                    0
                }
                // The level size starts at 38 sp when compact, or at 46% of body height clamped to
                // 34–82 sp (120 dp gives 55.2). It is fitted down to at least 16 sp within the
                // height the other lines leave. An unknown level is measured as 100%, so the dash
                // gets the same size a full reading would.
                content.setTextViewTextSize(
                    R.id.widget_level,
                    TypedValue.COMPLEX_UNIT_SP,
                    fitWidgetText(
                        context,
                        styledPercent(context, snapshot?.levelPercent ?: 100),
                        contentWidth,
                        bodyHeight - predictionLineHeight - extraLineHeight - predictionHeight,
                        if (compact) 38f else (bodyHeight * 0.46f).coerceIn(34f, 82f),
                        16f
                    )
                )
                views.addView(R.id.widget_body, content)
            }
            // Lays the metrics out in up to four rows. All values share one text size, the
            // smallest that fits in any row.
            WidgetFamily.MEASUREMENTS -> {
                views.setImageViewResource(R.id.widget_family_icon, R.drawable.ui_current)
                val content = RemoteViews(context.packageName, R.layout.widget_measurements_content)
                val metrics = config.metrics
                // For example, four metrics at 320×100 dp give four columns, because 320 ≥ 4*78.
                val columns = measurementColumns(bodyWidth, bodyHeight, metrics.size)
                val rows = metrics.chunked(columns)
                // Missing values become the unavailable text before measuring, so the
                // placeholder's width also limits the shared size.
                val labelValues = metrics.map { it to (metricValue(context, it, snapshot, temperatureUnit, currentMultiplier) ?: unavailable) }
                // From here on the sizes are in pixels: the widget width minus both paddings, less
                // 6 dp per item for horizontal padding.
                val valueWidth = dp(context, width) - dp(context, padding) - dp(context, contentEnd)
                val valueHorizontalPadding = dp(context, 4) + dp(context, 2)
                val rowCount = rows.size
                // Value height is 45% of each row's share of (bodyHeight - 18) dp. For example,
                // 100 dp at density 2 with two rows: 164/2 = 82, and 82*45/100 = 36 px.
                val valueHeight = (dp(context, bodyHeight - 18) / rowCount) * 45 / 100
                val valueSize = rows.minOf { row ->
                    val itemWidth = valueWidth / row.size - valueHorizontalPadding
                    measurementValueTextSize(
                        context,
                        row.map { labelValues.first { item -> item.first == it }.second },
                        itemWidth,
                        valueHeight,
                        if (compact) 23f else 40f
                    )
                }
                val layout = if (compact) R.layout.widget_measurement_compact_item else R.layout.widget_measurement_item
                val rowIds = intArrayOf(
                    R.id.widget_measurement_first_row,
                    R.id.widget_measurement_second_row,
                    R.id.widget_measurement_third_row,
                    R.id.widget_measurement_fourth_row
                )
                // Walks the four fixed row slots; a slot with no row is hidden.
                repeat(rowIds.size) { rowIndex ->
                    val rowId = rowIds[rowIndex]
                    val row = rows.getOrNull(rowIndex)
                    content.setViewVisibility(rowId, if (row == null) View.GONE else View.VISIBLE)
                    row?.forEach { metric ->
                        val cell = RemoteViews(context.packageName, layout)
                        cell.setTextViewText(R.id.widget_metric_label, context.getString(metricLabel(metric)))
                        val value = labelValues.first { it.first == metric }.second
                        cell.setTextViewText(R.id.widget_metric_value, value)
                        // Pixel units, because valueSize was measured in pixels above.
                        cell.setTextViewTextSize(R.id.widget_metric_value, TypedValue.COMPLEX_UNIT_PX, valueSize)
                        cell.setTextColor(R.id.widget_metric_label, muted)
                        cell.setTextColor(R.id.widget_metric_value, onSurface)
                        // Per-cell tap targets are set only for real widget ids with the
                        // measurement tap action.
                        if (appWidgetId > 0 && config.tapAction == WidgetTapAction.MEASUREMENT) {
                            cell.setOnClickPendingIntent(
                                R.id.widget_metric_cell,
                                WidgetActions.INSTANCE.openMeasurement(context, appWidgetId, metric)
                            )
                        }
                        content.addView(rowId, cell)
                    }
                }
                views.addView(R.id.widget_body, content)
            }
            WidgetFamily.TREND -> {
                views.setImageViewResource(R.id.widget_family_icon, R.drawable.ui_history)
                val content = RemoteViews(context.packageName, R.layout.widget_trend_content)
                content.setTextColor(R.id.widget_level, onSurface)
                val chartMetric = config.trendMetric
                val percentMetric = chartMetric == HistoryMetric.LEVEL
                // Trend data for a different metric than the configured one is ignored, which
                // leaves the empty summary and no chart.
                val chartData = trend?.takeIf { it.metric == chartMetric }
                val locale = context.resources.configuration.locales[0]

                // Formats a value given in display units. Level becomes a rounded percent,
                // temperature is converted from degrees back to tenths, voltage from volts to
                // millivolts, and remaining charge gets at most three fraction digits. Other
                // metrics go to historyValue with the multiplier.
                fun historicalValue(metric: HistoryMetric, context: Context, temperatureIsFahrenheit: Boolean, locale: Locale, currentMultiplier: Int, value: Double): String {
                    return when (metric) {
                        HistoryMetric.LEVEL -> percent(context, value.roundToInt())
                        HistoryMetric.TEMPERATURE -> DisplayStrings.formatTemp((value * 10).roundToInt(), temperatureIsFahrenheit, true, locale)
                        HistoryMetric.VOLTAGE -> DisplayStrings.formatVoltage((value * 1_000).roundToInt(), locale)
                        HistoryMetric.REMAINING_CHARGE -> context.getString(
                            R.string.remaining_charge_value,
                            NumberFormat.getNumberInstance(locale).apply { maximumFractionDigits = 3 }.format(value)
                        )
                        else -> historyValue(value, metric, temperatureIsFahrenheit, locale, currentMultiplier)
                    }
                }

                // Converts the snapshot's current value into the units historicalValue expects.
                // Tenths of a degree, millivolts, µAh and µA are each divided down; power comes
                // from voltage and milliamps. Any null gives the unavailable text.
                val title = when (chartMetric) {
                    HistoryMetric.LEVEL -> styledPercent(context, snapshot?.levelPercent)
                    HistoryMetric.TEMPERATURE -> snapshot?.let {
                        historicalValue(chartMetric, context, temperatureUnit, locale, currentMultiplier, it.temperatureTenthsCelsius / 10.0)
                    }
                    HistoryMetric.VOLTAGE -> snapshot?.voltageMillivolts?.let {
                        historicalValue(chartMetric, context, temperatureUnit, locale, currentMultiplier, it / 1_000.0)
                    }
                    HistoryMetric.REMAINING_CHARGE -> snapshot?.remainingChargeMicroampHours?.let {
                        historicalValue(chartMetric, context, temperatureUnit, locale, currentMultiplier, it.toLong() / 1_000.0)
                    }
                    HistoryMetric.CURRENT -> snapshot?.currentMicroAmps?.let {
                        historicalValue(chartMetric, context, temperatureUnit, locale, currentMultiplier, it.toLong() / 1_000.0)
                    }
                    HistoryMetric.POWER -> BatteryCurrent.powerWatts(snapshot?.voltageMillivolts, snapshot?.currentMicroAmps?.let { it.toLong() / 1_000.0 })?.let {
                        historicalValue(chartMetric, context, temperatureUnit, locale, currentMultiplier, it.toDouble())
                    }
                } ?: unavailable
                content.setTextViewText(R.id.widget_level, title)
                // Non-percent titles are also shrunk to fit half the body width, down to 11 sp.
                // Percent titles keep the stepped size.
                val titleTextSize = when {
                    compact || bodyHeight < 84 -> 22f
                    bodyHeight < 150 -> 30f
                    else -> 38f
                }.let {
                    if (percentMetric) it else fitWidgetText(context, title, (bodyWidth / 2).coerceAtLeast(1), bodyHeight, it, 11f)
                }
                val summaryLines = if (compact || bodyHeight < 84) 1 else 2
                content.setTextViewTextSize(R.id.widget_level, TypedValue.COMPLEX_UNIT_SP, titleTextSize)
                content.setTextColor(R.id.widget_trend_summary, muted)
                content.setInt(R.id.widget_trend_summary, "setLines", summaryLines)
                // With a negative multiplier, the raw min and max are swapped for current and
                // power before they are formatted.
                val inverted = currentMultiplier < 0 && (chartMetric == HistoryMetric.CURRENT || chartMetric == HistoryMetric.POWER)
                val observedMinimum = if (inverted) chartData?.max else chartData?.min
                val observedMinText = observedMinimum?.let {
                    historicalValue(chartMetric, context, temperatureUnit, locale, currentMultiplier, it.toDouble())
                }
                val observedMaximum = if (inverted) chartData?.min else chartData?.max
                val observedMaxText = observedMaximum?.let {
                    historicalValue(chartMetric, context, temperatureUnit, locale, currentMultiplier, it.toDouble())
                }
                // Both ends are needed; if either is missing, the summary shows the empty-logs
                // text.
                val summary = if (observedMinText == null || observedMaxText == null) {
                    context.getString(R.string.logs_empty)
                } else {
                    context.getString(R.string.widget_observed_range, observedMinText, observedMaxText)
                }
                content.setTextViewText(R.id.widget_trend_summary, summary)
                // The chart takes the body height minus the taller of the title line and the
                // summary lines, minus 4 dp.
                val chartHeight = bodyHeight - maxOf(
                    widgetLineHeightDp(context, titleTextSize, true),
                    widgetLineHeightDp(context, 11f) * summaryLines
                ) - 4
                // The chart needs data (a minimum or some events) and at least 16 dp of height and
                // 48 dp of width.
                val showChart = chartData != null &&
                    (chartData.min != null || chartData.events.isNotEmpty()) &&
                    chartHeight >= 16 &&
                    bodyWidth >= 48
                content.setViewVisibility(R.id.widget_chart, if (showChart) View.VISIBLE else View.GONE)
                if (showChart) {
                    // The bitmap is sized in pixels to the full content width. An explicit
                    // payloadPixelBudget overrides the chart's default budget.
                    content.setImageViewBitmap(
                        R.id.widget_chart,
                        WidgetTrendChart.bitmap(
                            context,
                            chartData,
                            dp(context, width) - dp(context, padding) - dp(context, contentEnd),
                            dp(context, chartHeight),
                            config.showYAxisLabels,
                            compact,
                            primary,
                            scheme.outlineVariant.toArgb(),
                            muted,
                            payloadPixelBudget ?: WidgetTrendChart.payloadPixelBudget(context),
                            temperatureUnit,
                            currentMultiplier
                        )
                    )
                    // Formats the range in the device's first locale and the system time zone, in
                    // short style.
                    val dateFormat = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
                        .withLocale(context.resources.configuration.locales[0])
                        .withZone(ZoneId.systemDefault())
                    val dateRangeStart = dateFormat.format(Instant.ofEpochMilli(chartData.rangeStart))
                    // Formats rangeEnd minus one millisecond, so the label shows the last instant
                    // before rangeEnd.
                    val dateRangeEnd = dateFormat.format(Instant.ofEpochMilli(chartData.rangeEnd - 1))
                    // Level charts get a description with the range plus min and max. Other
                    // metrics get the metric name and range, followed by the summary text.
                    content.setContentDescription(
                        R.id.widget_chart,
                        if (percentMetric) {
                            context.getString(
                                R.string.widget_chart_description,
                                dateRangeStart,
                                dateRangeEnd,
                                observedMinText ?: unavailable,
                                observedMaxText ?: unavailable
                            )
                        } else {
                            "${context.getString(R.string.history_chart_description_fullscreen, context.getString(trendMetricLabel(chartMetric)), dateRangeStart, dateRangeEnd)} $summary"
                        }
                    )
                }
                views.addView(R.id.widget_body, content)
            }
        }
        return views
    }

    /**
     * Renders with appWidgetId 0, so no click intents are attached. It passes the preview's
     * monitoring flag explicitly instead of the snapshot's default.
     */
    fun preview(
        context: Context,
        family: WidgetFamily,
        configuration: WidgetConfiguration,
        preview: WidgetPreviewData,
        width: Int,
        height: Int
    ): RemoteViews = render(
        context,
        0,
        family,
        configuration,
        preview.snapshot,
        width,
        height,
        preview.trend,
        preview.monitoringEnabled
    )

    /**
     * A null snapshot gives false. Otherwise it needs monitoring on, a positive observation time
     * and isStale false at nowMillis.
     */
    internal fun canShowPrediction(snapshot: WidgetSnapshot?, nowMillis: Long): Boolean =
        snapshot?.monitoringEnabled == true &&
            snapshot.observedAtMillis > 0L &&
            !snapshot.isStale(nowMillis)

    /**
     * Discharging, or status 0, with the level below a non-null target gives the below-target
     * text; any other case gives target reached. For example, discharging at 40% with a target of
     * 50 gives below target.
     */
    internal fun targetReachedLabel(data: WidgetSnapshot): Int {
        val target = data.predictionTarget
        return if ((data.status == android.os.BatteryManager.BATTERY_STATUS_DISCHARGING ||
                data.status == 0) &&
            target != null && data.levelPercent < target
        ) {
            R.string.current_below_target
        } else {
            R.string.current_target_reached
        }
    }

    /**
     * The when is exhaustive over WidgetMetric, so a new metric fails to compile until it is
     * mapped.
     */
    fun metricLabel(metric: WidgetMetric): Int = when (metric) {
        WidgetMetric.TEMPERATURE -> R.string.current_temperature
        WidgetMetric.VOLTAGE -> R.string.current_voltage
        WidgetMetric.CURRENT -> R.string.pref_cat_battery_current_main
        WidgetMetric.REMAINING_CHARGE -> R.string.remaining_charge
    }

    /**
     * Returns null when there is no snapshot or the metric's field is null, and callers substitute
     * the unavailable text. Current is scaled by the multiplier and joined to "mA" with a no-break
     * space so the unit stays on the number's line.
     */
    fun metricValue(context: Context, metric: WidgetMetric, data: WidgetSnapshot?, temperatureIsFahrenheit: Boolean, currentMultiplier: Int): String? =
        when (metric) {
            WidgetMetric.TEMPERATURE -> data?.let { DisplayStrings.formatTemp(it.temperatureTenthsCelsius, temperatureIsFahrenheit) }
            WidgetMetric.VOLTAGE -> data?.voltageMillivolts?.let { DisplayStrings.formatVoltage(it) }
            WidgetMetric.CURRENT -> data?.currentMicroAmps?.let { value ->
                val scaled = BatteryCurrent.scaleMicroAmps(value.toLong(), currentMultiplier)
                val locale = context.resources.configuration.locales[0]
                "${BatteryCurrent.formatMilliAmps(scaled, locale)}\u00A0mA"
            }
            WidgetMetric.REMAINING_CHARGE -> data?.remainingChargeMicroampHours?.let {
                context.getString(R.string.remaining_charge_value, DisplayStrings.formatChargeCompact(it.toLong()))
            }
        }

    /**
     * Clamps to 0..100 and formats with the locale's percent style; for example, 87 becomes 0.87,
     * shown as "87%" in English, and 120 shows as 100%.
     */
    fun percent(context: Context, value: Int): String =
        java.text.NumberFormat.getPercentInstance(context.resources.configuration.locales[0])
            .format(value.coerceIn(0, 100) / 100.0)

    /**
     * Null or out-of-range values give a dash rather than a clamped number. Every non-digit, such
     * as the percent sign or a locale's space, is drawn at 45% size so the digits dominate.
     */
    fun styledPercent(context: Context, value: Int?): CharSequence {
        if (value == null || value !in 0..100) return "—"
        val text = SpannableString(percent(context, value))
        for (index in text.indices) {
            if (!text[index].isDigit()) {
                text.setSpan(
                    RelativeSizeSpan(0.45f),
                    index,
                    index + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        return text
    }

    /**
     * Rounds to the nearest pixel; for example, 12 dp at density 2.625 is 31.5, which gives 32 px.
     */
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).roundToInt()

    /**
     * Short widgets (under 112 dp) put every metric in one row if each gets 78 dp of width. Narrow
     * widgets (under 155 dp) stack one per row if each gets 54 dp of height. Everything else gets
     * two columns.
     */
    internal fun measurementColumns(width: Int, height: Int, metricCount: Int): Int = when {
        height < 112 && width >= metricCount * 78 -> metricCount
        width < 155 && height >= metricCount * 54 -> 1
        else -> 2
    }

    /**
     * Takes height first, then width; either dimension alone can make the layout compact.
     */
    internal fun usesCompactLayout(height: Int, width: Int): Boolean = height < 148 || width < 140
}
