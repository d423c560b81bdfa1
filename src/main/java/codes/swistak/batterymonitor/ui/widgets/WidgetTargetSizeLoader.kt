/*
 * Reads the options the widget host holds for one placed widget and turns them into a preview size
 * for the given family and orientation.
 */
package codes.swistak.batterymonitor.ui.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import codes.swistak.batterymonitor.widgets.WidgetFamily
import codes.swistak.batterymonitor.widgets.WidgetSize
import codes.swistak.batterymonitor.widgets.WidgetSizes

internal fun loadTargetSize(
    context: Context,
    widgetId: Int,
    family: WidgetFamily,
    orientation: Int,
): WidgetSize {
    val options = AppWidgetManager.getInstance(context).getAppWidgetOptions(widgetId)
    // The options bundle is passed unchanged to WidgetSizes.preview.
    return WidgetSizes.preview(family, options, orientation)
}
