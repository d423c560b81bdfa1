/*
 * A widget host view that consumes every touch, so a preview shows but cannot be used.
 */
package codes.swistak.batterymonitor.ui.widgets

import android.appwidget.AppWidgetHostView
import android.content.Context
import android.view.MotionEvent

internal class WidgetPreviewHostView(
    context: Context,
) : AppWidgetHostView(context) {
    /**
     * Intercepting first means clickable child views never receive touches.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = true
    override fun onTouchEvent(event: MotionEvent): Boolean = true
}
