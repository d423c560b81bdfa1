/*
 * Ties the time zone receiver's lifetime to the disposable effect by unregistering it from the
 * context it was registered on.
 */
package codes.swistak.batterymonitor.ui.history

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

/** Unregisters the time zone receiver when the effect leaves composition. */
internal class ReceiverDisposable(
    private val appContext: Context,
    private val receiver: TimeZoneChangeReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // Android throws if the receiver is not registered on this context, so dispose must run
        // only once per registration.
        appContext.unregisterReceiver(receiver)
    }
}
