/*
 * Holds the value range a history chart spans and its tick values, any of which may be null.
 */
package codes.swistak.batterymonitor.ui.components

internal data class HistoryChartScale(
    val minimum: Double,
    val maximum: Double,
    val ticks: List<Double?>
)
