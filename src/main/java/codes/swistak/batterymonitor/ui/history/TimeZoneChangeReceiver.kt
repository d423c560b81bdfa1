/*
 * A broadcast receiver that writes a new ZoneId into shared Compose state whenever a time zone
 * change broadcast arrives.
 */
package codes.swistak.batterymonitor.ui.history

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

import java.time.ZoneId

/** Updates the history zone when the system time zone changes. */
internal class TimeZoneChangeReceiver(
    private val zoneState: MutableState<ZoneId>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or any other action is ignored, and the current zone stays unchanged.
        if (intent != null && intent.action == Intent.ACTION_TIMEZONE_CHANGED) {
            // The broadcast's zone string, which may be null, is passed to historyTimeZone
            // together with the current system default to pick the zone.
            zoneState.value = historyTimeZone(
                intent.getStringExtra("time-zone"),
                ZoneId.systemDefault(),
            )
        }
    }
}
