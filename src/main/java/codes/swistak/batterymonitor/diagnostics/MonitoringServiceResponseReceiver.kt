/*
 * Handles the monitoring service's reply to one diagnostics check, delivered on the given Handler,
 * and updates the fragment from it. A reply is dropped when a newer check has started, the
 * fragment is no longer added, or a reply was already taken; any code other than 1 goes to the
 * missing-response handling.
 */
package codes.swistak.batterymonitor.diagnostics

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.os.SystemClock

import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.common.showToast

import kotlin.jvm.internal.Ref

internal class MonitoringServiceResponseReceiver(
    private val generation: Int,
    private val fragment: DiagnosticsFragment,
    private val responseReceived: Ref.BooleanRef,
    private val restarting: Boolean,
    private val allowRestart: Boolean,
    private val onComplete: () -> Unit,
    handler: Handler,
) : ResultReceiver(handler) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        if (generation != fragment.serviceCheckGeneration || !fragment.isAdded || responseReceived.element)
            return
        // Set before either branch so later replies to the same check are ignored.
        responseReceived.element = true
        // Result code 1 means the service answered the diagnostics request
        if (resultCode != 1) {
            fragment.handleMissingServiceResponse(generation, restarting, allowRestart, onComplete)
            return
        }
        // A missing bundle or a timestamp of 0 falls back to the current elapsed realtime.
        fragment.latestServiceResponseElapsedTime = resultData
            ?.getLong("diagnostics_result_timestamp")
            ?.takeIf { it > 0L }
            ?: SystemClock.elapsedRealtime()
        fragment.serviceCheckFailed = false
        fragment.setCheckingService(false)
        fragment.refreshMonitoringStatus()
        if (allowRestart) {
            fragment.requireContext().showToast(R.string.diagnostics_service_responded)
        }
        onComplete()
    }
}
