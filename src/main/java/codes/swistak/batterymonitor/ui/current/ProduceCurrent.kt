/*
 * Produces Compose state holding the latest current reading, either by relaying a connected
 * service's StateFlow or by sampling directly in a timed loop. The privileged flag is shared with
 * readRawCurrent, and cleanup clears the demand and waits for the reader when it was used.
 */
package codes.swistak.batterymonitor.ui.current

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import codes.swistak.batterymonitor.monitoring.BatteryCurrent
import codes.swistak.batterymonitor.monitoring.BatteryCurrentReading
import codes.swistak.batterymonitor.monitoring.presentation.CurrentDemand
import codes.swistak.batterymonitor.privileged.PrivilegedAccess
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

private suspend fun ProduceStateScope<BatteryCurrentReading?>.produceCurrent(
    config: Pair<Triple<CurrentDemand, Boolean, *>, Boolean>,
    onCurrentDemand: ((CurrentDemand?) -> Unit),
    serviceCurrent: StateFlow<BatteryCurrentReading>,
    context: Context,
    viewModel: CurrentStateViewModel,
) {
    val (settings, serviceConnected) = config
    // The Triple's third element is never read.
    val (demand, shizukuPermissionReady) = settings
    // Lives for the whole call; once set by any sample it stays true, which the finally block
    // relies on.
    val usedPrivileged = Ref.BooleanRef()

    try {
        if (serviceConnected) {
            // The demand is announced only in this branch, and the finally block always withdraws
            // it with null.
            onCurrentDemand(demand)

            // When the service collects samples, use its values.
            serviceCurrent.collect { sample ->
                viewModel.reading = sample
                // A StateFlow collect never completes, so this branch ends only by cancellation or
                // an exception.
                value = sample
            }
        } else {
            // Without the service, sample directly.
            PrivilegedAccess.initialize(context)
            // Updated on every call, so a change in permission takes effect when the producer
            // restarts with the new config.
            PrivilegedAccess.isEnabled = shizukuPermissionReady

            BatteryCurrent.setContext(context)

            // Runs until cancelled; cancellation arrives at withContext or delay.
            while (true) {
                // Read off the main thread.
                val raw = withContext(Dispatchers.IO) {
                    readRawCurrent(demand = demand, usedPrivileged = usedPrivileged)
                }

                viewModel.reading = raw
                value = raw

                // For example, refreshMillis 1000 gives roughly one sample per second plus the
                // read time.
                delay(demand.refreshMillis.milliseconds)
            }
        }
    } finally {
        onCurrentDemand(null)

        // If the privileged reader was used, wait for it to become idle,
        // even when this coroutine is being cancelled.
        if (usedPrivileged.element) {
            // NonCancellable lets the blocking wait finish despite cancellation, and IO keeps it
            // off the main thread.
            withContext(NonCancellable + Dispatchers.IO) { waitForIdle() }
        }
    }
}
