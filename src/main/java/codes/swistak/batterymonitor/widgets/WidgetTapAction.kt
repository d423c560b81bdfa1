/*
 * What a tap on a widget opens: the current state, the history, or the measurement details.
 */
package codes.swistak.batterymonitor.widgets

enum class WidgetTapAction {
    CURRENT_STATE,
    HISTORY,
    MEASUREMENT,
}
