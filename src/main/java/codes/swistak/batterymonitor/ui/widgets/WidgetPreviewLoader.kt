/*
 * Renders a widget preview for a draft configuration at one size and pairs the result with that
 * size, so the size stays attached to its rendering.
 */
package codes.swistak.batterymonitor.ui.widgets

import android.content.Context
import codes.swistak.batterymonitor.widgets.WidgetConfiguration
import codes.swistak.batterymonitor.widgets.WidgetFamily
import codes.swistak.batterymonitor.widgets.WidgetPreviewData
import codes.swistak.batterymonitor.widgets.WidgetRenderer
import codes.swistak.batterymonitor.widgets.WidgetSize

/**
 * The renderer receives the width and height straight from the size's dp fields.
 */
internal fun loadWidgetPreview(
    size: WidgetSize,
    context: Context,
    family: WidgetFamily,
    draft: WidgetConfiguration,
    data: WidgetPreviewData,
) = size to WidgetRenderer.preview(
    context,
    family,
    draft,
    data,
    size.widthDp,
    size.heightDp,
)
