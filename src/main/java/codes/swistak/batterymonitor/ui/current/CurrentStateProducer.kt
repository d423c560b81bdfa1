/*
 * Feeds a Compose produced state with battery current readings. Preferences and the refresh flag
 * are combined with the service reading's timestamp, and every emission reports the demand, shows
 * the service reading at once, then runs a route monitor under the view model's mutex.
 * collectLatest cancels that monitor when anything changes.
 */
package codes.swistak.batterymonitor.ui.current

import android.content.Context
import android.os.BatteryManager
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import codes.swistak.batterymonitor.monitoring.BatteryCurrent
import codes.swistak.batterymonitor.monitoring.BatteryCurrentReading
import codes.swistak.batterymonitor.monitoring.presentation.CurrentDemand
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.withLock

internal class CurrentStateProducer(
    private val serviceCurrent: StateFlow<BatteryCurrentReading?>,
    private val latestPreferences: State<CurrentPreferences>,
    private val latestRefreshCurrent: State<Int>,
    private val onCurrentDemand: (CurrentDemand) -> Unit,
    private val context: Context,
    private val scope: ProduceStateScope<BatteryCurrentReading?>,
    private val viewModel: CurrentStateViewModel,
) {
    suspend fun run() {
        // The privileged route reads BatteryManager through BatteryCurrent's context, which a
        // stopped monitor never set.
        BatteryCurrent.setContext(context)
        // snapshotFlow emits only when the Triple differs from the last one, so the refresh flag
        // restarts work though it is never destructured.
        snapshotFlow {
            val preferences = latestPreferences.value
            Triple(
                CurrentDemand(
                    preferences.currentRefreshMillis,
                    preferences.preferAverageCurrent,
                ),
                preferences.usePrivilegedAccess,
                latestRefreshCurrent.value,
            )
        }.onEach { it.disableWhenUnwanted() }
            // Re-emit the current request whenever the service reading changes.
            .combine(
                serviceCurrent.map { it?.resolvedWallClockTimestampMillis() }.distinctUntilChanged(),
            ) { request, _ -> request }
            .collectLatest { (demand, privileged) ->
                onCurrentDemand(demand)
                val reading = serviceCurrent.value
                // The service value is shown at once so the screen is not stale while the monitor
                // starts; distinctUntilChanged means only a new timestamp restarts this block.
                scope.value = reading
                viewModel.reading = reading
                // The mutex lives in the view model, so producers sharing it never run two
                // monitors at once; cancellation releases it.
                viewModel.currentOwner.withLock {
                    // Only the provider route is given a BatteryManager.
                    val monitor = if (privileged) {
                        CurrentRouteMonitor(CurrentRouteMonitor.Route.PRIVILEGED)
                    } else {
                        CurrentRouteMonitor(
                            route = CurrentRouteMonitor.Route.PROVIDER,
                            batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager,
                        )
                    }
                    monitor.run(demand) {
                        scope.value = it
                        viewModel.reading = it
                    }
                }
            }
    }
}
