/*
 * Packages the fullscreen chart's current inputs into one PreparedChartData. This includes line
 * data built from the loaded charts for the primary and comparison metrics, using the state's
 * style, the value scale, the temperature unit and the window size.
 */
package codes.swistak.batterymonitor.ui.history

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import codes.swistak.batterymonitor.logs.HistoryMetric

internal fun preparedChartData(
    state: FullscreenChartUiState,
    metrics: List<HistoryMetric>,
    valueScale: ChartValueScale,
    fahrenheit: Boolean,
    currentMultiplier: Int,
    charts: Map<String, HistoryChartBundle>,
    requestedCoordinates: MutableState<HistoryCoordinates?>,
    chartWidth: MutableIntState
): PreparedChartData {
    // Read once, so the stored coordinates and the coordinates used to build lineData always
    // match.
    val coordinates = requestedCoordinates.value
    return PreparedChartData(
        coordinates = coordinates,
        exactRange = state.range,
        metrics = metrics,
        style = state.style,
        scale = valueScale,
        fahrenheit = fahrenheit,
        windowSeconds = currentMultiplier,
        loadedCharts = charts,
        lineData = charts.fullscreenLineData(
            primary = state.metric, secondary = state.comparison,
            coordinates = coordinates, style = state.style,
            scale = valueScale, fahrenheit = fahrenheit,
            windowSeconds = currentMultiplier, chartWidth = chartWidth.intValue
        )
    )
}
