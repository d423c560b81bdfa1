/*
 * The value scale of the fullscreen chart's axes: linear, or logarithmic (base 10) where every
 * shown value is above zero.
 */
package codes.swistak.batterymonitor.ui.history

enum class ChartValueScale { LINEAR, LOGARITHMIC }
