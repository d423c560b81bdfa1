/*
 * Combines widget snapshot, monitoring flag and trend for previews.
 */
package codes.swistak.batterymonitor.widgets

internal data class WidgetPreviewData(
    val snapshot: WidgetSnapshot?,
    val monitoringEnabled: Boolean,
    val trend: WidgetTrend?,
)
