/*
 * Reads the live battery current for the current section on the demand's schedule, one reading
 * per refresh interval until cancelled. The provider route reads the BatteryManager it is given;
 * the privileged route reads what the screen shows elsewhere (BatteryManager first, then the shared
 * privileged reader) and, when that reader was used, waits for it to go idle when it ends.
 */
package codes.swistak.batterymonitor.ui.current

import android.os.BatteryManager
import codes.swistak.batterymonitor.monitoring.BatteryCurrent
import codes.swistak.batterymonitor.monitoring.BatteryCurrentReading
import codes.swistak.batterymonitor.monitoring.presentation.CurrentDemand
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class CurrentRouteMonitor(
    private val route: Route,
    private val batteryManager: BatteryManager? = null,
) {
    enum class Route { PRIVILEGED, PROVIDER }

    suspend fun run(demand: CurrentDemand, onReading: (BatteryCurrentReading?) -> Unit) {
        val usedPrivileged = Ref.BooleanRef()
        try {
            while (true) {
                val reading = withContext(Dispatchers.IO) {
                    when (route) {
                        Route.PRIVILEGED -> readRawCurrent(demand, usedPrivileged)
                        Route.PROVIDER -> BatteryCurrent.readBatteryManager(batteryManager, demand.preferAverage)
                    }
                }
                onReading(reading)
                delay(demand.refreshMillis.milliseconds)
            }
        } finally {
            if (usedPrivileged.element) {
                withContext(NonCancellable + Dispatchers.IO) { waitForIdle() }
            }
        }
    }
}
