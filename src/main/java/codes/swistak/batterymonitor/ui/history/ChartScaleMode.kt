/*
 * How the fullscreen chart's value axes are scaled: to the values in view, to the values of the
 * whole range, or like the whole range but free to drag and zoom vertically.
 */
package codes.swistak.batterymonitor.ui.history

enum class ChartScaleMode { AUTOMATIC, FIXED, MANUAL }
