/*
 * Tells a screen when the log history may have changed. While the screen's lifecycle is started it
 * listens for the HISTORY_CHANGED broadcast that LogDatabase sends after every write or delete and
 * calls onHistoryChanged for each; onStart runs each time the screen starts, since changes made
 * while it was stopped were not heard.
 */
package codes.swistak.batterymonitor.ui.history

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleStartEffect

@Composable
fun HistoryChangeEffect(onHistoryChanged: () -> Unit, onStart: () -> Unit) {
    val context = LocalContext.current.applicationContext
    val currentOnHistoryChanged by rememberUpdatedState(onHistoryChanged)
    val currentOnStart by rememberUpdatedState(onStart)
    LifecycleStartEffect(context) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                currentOnHistoryChanged()
            }
        }
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter("codes.swistak.batterymonitor.HISTORY_CHANGED"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        currentOnStart()
        onStopOrDispose { context.unregisterReceiver(receiver) }
    }
}
