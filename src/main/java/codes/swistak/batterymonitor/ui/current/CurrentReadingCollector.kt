/*
 * Collects monitoring states and picks one reading from each sample according to the demand's
 * average preference. It then pushes that reading to both the view model and a Compose state.
 */
package codes.swistak.batterymonitor.ui.current

import androidx.compose.runtime.ProduceStateScope
import codes.swistak.batterymonitor.monitoring.BatteryCurrentReading
import codes.swistak.batterymonitor.monitoring.presentation.CurrentDemand
import codes.swistak.batterymonitor.monitoring.presentation.MonitoringCurrentState
import kotlinx.coroutines.flow.FlowCollector

internal class CurrentReadingCollector(
    private val produceScope: ProduceStateScope<BatteryCurrentReading?>,
    private val demand: CurrentDemand,
    private val viewModel: CurrentStateViewModel,
) : FlowCollector<MonitoringCurrentState> {

    override suspend fun emit(value: MonitoringCurrentState) {
        val reading = value.sample.selected(demand.preferAverage)
        // Both targets receive the same reading, so the view model matches what the composable
        // shows.
        viewModel.reading = reading
        produceScope.value = reading
    }
}
