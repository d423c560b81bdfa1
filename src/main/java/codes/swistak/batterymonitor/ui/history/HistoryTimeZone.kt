/*
 * The zone history times are shown in: the system zone, followed while the screen is shown through
 * the time zone change broadcast. A zone id the broadcast names but java.time does not know falls
 * back to the given default.
 */
package codes.swistak.batterymonitor.ui.history

import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import java.time.DateTimeException
import java.time.ZoneId

internal fun historyTimeZone(zoneId: String?, fallback: ZoneId): ZoneId =
    zoneId?.let {
        try {
            ZoneId.of(it)
        } catch (_: DateTimeException) {
            null
        }
    } ?: fallback

@Composable
internal fun rememberHistoryTimeZone(): ZoneId {
    val appContext = LocalContext.current.applicationContext
    val zone = remember { mutableStateOf(ZoneId.systemDefault()) }
    DisposableEffect(appContext) {
        val receiver = TimeZoneChangeReceiver(zone)
        ContextCompat.registerReceiver(
            appContext,
            receiver,
            IntentFilter(Intent.ACTION_TIMEZONE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        ReceiverDisposable(appContext, receiver)
    }
    return zone.value
}
