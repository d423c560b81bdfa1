/*
 * How the fullscreen chart draws a series: as connected lines or as separate points.
 */
package codes.swistak.batterymonitor.ui.history

enum class ChartDrawingStyle { CONNECTED, POINTS }
