/*
 * Keeps a Compose state holding the desired monitoring flag. It re-reads the flag off the main
 * thread whenever a matching broadcast arrives.
 */
package codes.swistak.batterymonitor.ui.current

import android.content.Context
import android.content.IntentFilter
import androidx.compose.runtime.ProduceStateScope
import androidx.core.content.ContextCompat
import codes.swistak.batterymonitor.monitoring.MonitoringDesiredState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate

internal suspend fun ProduceStateScope<Boolean>.observeMonitoringEnabled(appContext: Context) {
    callbackFlow<Unit> {
        val receiver = MonitoringChangeReceiver(this)
        ContextCompat.registerReceiver(
            appContext,
            receiver,
            IntentFilter("codes.swistak.batterymonitor.MONITORING_DESIRED_CHANGED"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // This first signal makes the flag get read once, before any broadcast arrives.
        trySend(Unit)
        // Unregisters the receiver when the collecting coroutine is cancelled.
        awaitClose { appContext.unregisterReceiver(receiver) }
    }.conflate().collect {
        // conflate keeps only the latest pending signal, so a burst of broadcasts leads to one
        // extra read, not many.
        value = withContext(Dispatchers.IO) {
            MonitoringDesiredState.read(appContext)
        }
    }
}
