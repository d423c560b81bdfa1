/*
 * Holds a list of history points with optional lower and upper bounds.
 */
package codes.swistak.batterymonitor.logs

data class HistorySeries(
    val points: List<HistoryPoint>,
    val min: Double?,
    val max: Double?,
)
