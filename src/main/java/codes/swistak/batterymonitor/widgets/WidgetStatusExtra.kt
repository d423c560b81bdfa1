/*
 * The extra line a status widget shows under its prediction.
 */
package codes.swistak.batterymonitor.widgets

enum class WidgetStatusExtra {
    NONE,
    TEMPERATURE,
    REMAINING_CHARGE,
}
