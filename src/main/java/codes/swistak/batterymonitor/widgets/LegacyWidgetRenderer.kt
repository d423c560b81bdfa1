/*
 * Draws a stopped-monitoring state onto the circle and full battery widgets. renderStopped builds
 * one shared tap intent that opens BatteryInfoActivity. For each widget id it picks a layout by
 * the provider that owns the widget, blanks that layout's battery image and text, and then sets
 * the level, description and tap action common to both. widgetIds supplies the default id list by
 * joining the ids of both providers. Ids whose provider is unknown or belongs to another widget
 * are skipped, and a failed update is logged without stopping the rest.
 * render draws the running state the same way from the latest widget snapshot, with the level
 * ring from CircleWidgetBackground.
 */
package codes.swistak.batterymonitor.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews
import androidx.compose.ui.graphics.toArgb
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.app.BatteryInfoActivity
import codes.swistak.batterymonitor.common.DurationFormatter
import codes.swistak.batterymonitor.common.operatingStatusLabel
import codes.swistak.batterymonitor.settings.LongDurationFormat
import codes.swistak.batterymonitor.ui.theme.batteryColorScheme
import codes.swistak.batterymonitor.ui.theme.brightness
import codes.swistak.batterymonitor.ui.theme.colorSource

object LegacyWidgetRenderer {
    fun renderStopped(context: Context, appWidgetIds: IntArray = widgetIds(context)) {
        val widgetManager = AppWidgetManager.getInstance(context)
        val openAppPendingIntent = openAppPendingIntent(context)
        val disabledDescription = context.getString(R.string.current_monitor_disabled)
        val circleProvider = ComponentName(context, BatteryInfoAppWidgetProvider::class.java)
        val fullProvider = ComponentName(context, FullAppWidgetProvider::class.java)

        appWidgetIds.forEach { widgetId ->
            val info = widgetManager.getAppWidgetInfo(widgetId) ?: return@forEach
            val provider = info.provider ?: return@forEach
            // Comparing whole component names ties each layout to its own provider class, and any
            // other provider is left untouched.
            val views: RemoteViews = when (provider) {
                circleProvider -> RemoteViews(context.packageName, R.layout.circle_app_widget)
                    .apply { setImageViewResource(R.id.circle_widget_image_view, R.drawable.empty) }
                fullProvider -> RemoteViews(context.packageName, R.layout.full_app_widget).apply {
                    setImageViewResource(R.id.battery_level_view, R.drawable.empty)
                    setTextViewText(R.id.fully_charged, disabledDescription)
                    setTextViewText(R.id.time_remaining, "")
                    setTextViewText(R.id.until_what, "")
                }
                else -> return@forEach
            }.apply {
                setTextViewText(R.id.level, "\u2014")
                setContentDescription(R.id.widget_layout, disabledDescription)
                setOnClickPendingIntent(R.id.widget_layout, openAppPendingIntent)
            }

            try {
                widgetManager.updateAppWidget(widgetId, views)
            } catch (error: RuntimeException) {
                Log.w("LegacyWidgetRenderer", "Unable to update stopped widget $widgetId", error)
            }
        }
    }

    /**
     * Draws the running state from the latest snapshot: the level ring and number on both
     * widgets, and on the full widget the operating status with the time to the prediction target.
     * A missing snapshot shows the dash and the waiting text.
     */
    internal fun render(context: Context, snapshot: WidgetSnapshot?, appWidgetIds: IntArray) {
        val widgetManager = AppWidgetManager.getInstance(context)
        val openAppPendingIntent = openAppPendingIntent(context)
        val prefs = context.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)
        val scheme = batteryColorScheme(
            context,
            colorSource(prefs.getString("ui_color_source", null)),
            brightness(prefs.getString("ui_brightness", null)),
        )
        val data = snapshot?.takeIf { it.observedAtMillis > 0L }
        val ring = CircleWidgetBackground(context).draw(data?.levelPercent ?: 0, scheme.primary.toArgb())
        val level = WidgetRenderer.styledPercent(context, data?.levelPercent)
        val status = data?.let { operatingStatusLabel(it.status) }?.let { context.getString(it) }
            ?: context.getString(R.string.current_waiting)
        val predicted = data?.takeIf { WidgetRenderer.canShowPrediction(it, System.currentTimeMillis()) }
        val target = predicted?.predictionTarget
        val minutes = predicted?.predictionMinutes
        val timeRemaining = when {
            predicted == null || target == null -> ""
            predicted.targetReached -> context.getString(WidgetRenderer.targetReachedLabel(predicted), target)
            minutes != null -> DurationFormatter.formatShort(
                context.resources,
                minutes,
                LongDurationFormat.fromPreference(prefs.getString("long_duration_format", null)),
            )
            else -> context.getString(R.string.current_no_prediction)
        }
        val untilWhat = if (target != null && minutes != null && predicted?.targetReached == false) {
            context.getString(R.string.activity_until_target, target)
        } else {
            ""
        }
        val description = listOf(level.toString(), status, timeRemaining, untilWhat).filter { it.isNotEmpty() }.joinToString(" · ")
        val circleProvider = ComponentName(context, BatteryInfoAppWidgetProvider::class.java)
        val fullProvider = ComponentName(context, FullAppWidgetProvider::class.java)

        appWidgetIds.forEach { widgetId ->
            val provider = widgetManager.getAppWidgetInfo(widgetId)?.provider ?: return@forEach
            val views: RemoteViews = when (provider) {
                circleProvider -> RemoteViews(context.packageName, R.layout.circle_app_widget)
                    .apply { setImageViewBitmap(R.id.circle_widget_image_view, ring) }
                fullProvider -> RemoteViews(context.packageName, R.layout.full_app_widget).apply {
                    setImageViewBitmap(R.id.battery_level_view, ring)
                    setTextViewText(R.id.fully_charged, status)
                    setTextViewText(R.id.time_remaining, timeRemaining)
                    setTextViewText(R.id.until_what, untilWhat)
                }
                else -> return@forEach
            }.apply {
                setTextViewText(R.id.level, level)
                setContentDescription(R.id.widget_layout, description)
                setOnClickPendingIntent(R.id.widget_layout, openAppPendingIntent)
            }
            try {
                widgetManager.updateAppWidget(widgetId, views)
            } catch (error: RuntimeException) {
                Log.w("LegacyWidgetRenderer", "Unable to update widget $widgetId", error)
            }
        }
    }

    // With a fixed request code and FLAG_UPDATE_CURRENT, every call reuses one pending intent
    // and refreshes its extra. FLAG_IMMUTABLE keeps the host from changing it.
    private fun openAppPendingIntent(context: Context): PendingIntent = PendingIntent.getActivity(
            context,
            100,
            Intent(context, BatteryInfoActivity::class.java).putExtra(
                "codes.swistak.batterymonitor.EXTRA_CURRENT_INFO",
                true,
            ),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    fun widgetIds(context: Context): IntArray {
        val widgetManager = AppWidgetManager.getInstance(context)
        // Circle ids come first in the result, and an empty array is returned when neither
        // provider has widgets.
        return widgetManager.getAppWidgetIds(
            ComponentName(context, BatteryInfoAppWidgetProvider::class.java),
        ) + widgetManager.getAppWidgetIds(
            ComponentName(context, FullAppWidgetProvider::class.java),
        )
    }
}
