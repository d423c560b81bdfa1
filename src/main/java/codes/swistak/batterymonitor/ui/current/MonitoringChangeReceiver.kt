/*
 * Forwards every received broadcast as a Unit signal into a producer channel and ignores the
 * intent's contents.
 */
package codes.swistak.batterymonitor.ui.current

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.channels.ProducerScope

internal class MonitoringChangeReceiver(
    private val scope: ProducerScope<Unit>,
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // trySend never suspends, and its result is ignored.
        scope.trySend(Unit)
    }
}
