/*
 * Packages the fullscreen chart's current inputs into one PreparedChartData. This includes line
 * data built from the loaded charts for the primary and comparison metrics, using the state's
 * style, the value scale, the temperature unit and the window size.
 */
package codes.swistak.batterymonitor.ui.history

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import codes.swistak.batterymonitor.logs.DetailedHistoryChartModel
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryRangeState

internal fun preparedChartData(
    state: FullscreenChartUiState,
    metrics: List<HistoryMetric>,
    valueScale: ChartValueScale,
    fahrenheit: Boolean,
    currentMultiplier: Int,
    charts: Map<HistoryMetric, DetailedHistoryChartModel>,
    requestedCoordinates: MutableState<HistoryRangeState>,
    chartWidth: MutableIntState
): PreparedChartData {
    // Read once, so the stored coordinates and the coordinates used to build lineData always
    // match.
    val coordinates = requestedCoordinates.value
    return PreparedChartData(
        coordinates = coordinates,
        range = state.range,
        metrics = metrics,
        style = state.style,
        valueScale = valueScale,
        fahrenheit = fahrenheit,
        currentMultiplier = currentMultiplier,
        models = charts,
        data = fullscreenLineData(charts,
            state.metric, state.comparison,
            coordinates, state.style,
            valueScale, fahrenheit,
            currentMultiplier, chartWidth.intValue
        )
    )
}
