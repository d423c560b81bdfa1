/*
 * Draws a stopped-monitoring state onto the circle and full battery widgets. renderStopped builds
 * one shared tap intent that opens BatteryInfoActivity. For each widget id it picks a layout by
 * the provider that owns the widget, blanks that layout's battery image and text, and then sets
 * the level, description and tap action common to both. widgetIds supplies the default id list by
 * joining the ids of both providers. Ids whose provider is unknown or belongs to another widget
 * are skipped, and a failed update is logged without stopping the rest.
 */
package codes.swistak.batterymonitor.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.app.BatteryInfoActivity

object LegacyWidgetRenderer {
    fun renderStopped(context: Context, appWidgetIds: IntArray = widgetIds(context)) {
        val widgetManager = AppWidgetManager.getInstance(context)
        // With a fixed request code and FLAG_UPDATE_CURRENT, every call reuses one pending intent
        // and refreshes its extra. FLAG_IMMUTABLE keeps the host from changing it.
        val openAppPendingIntent = PendingIntent.getActivity(
            context,
            100,
            Intent(context, BatteryInfoActivity::class.java).putExtra(
                "codes.swistak.batterymonitor.EXTRA_CURRENT_INFO",
                true,
            ),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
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
