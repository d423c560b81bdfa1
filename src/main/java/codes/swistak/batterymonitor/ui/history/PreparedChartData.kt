/*
 * Bundles a prepared line chart's data with the ranges, metrics, units and styling it was built
 * from, compared field by field as one value.
 */
package codes.swistak.batterymonitor.ui.history

import codes.swistak.batterymonitor.logs.HistoryRangeState
import com.github.mikephil.charting.data.LineData

data class PreparedChartData(
    val coordinates: HistoryRangeState,
    val range: HistoryRangeState,
    val metrics: List<*>,
    val style: ChartDrawingStyle,
    val valueScale: ChartValueScale,
    val fahrenheit: Boolean,
    val currentMultiplier: Int,
    val models: Map<*, *>,
    val data: LineData,
)
