/*
 * The measurements a measurements widget can show; the declaration order is the default order.
 */
package codes.swistak.batterymonitor.widgets

enum class WidgetMetric {
    TEMPERATURE,
    VOLTAGE,
    CURRENT,
    REMAINING_CHARGE,
}
