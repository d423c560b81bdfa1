/*
 * A headless fragment the main activity keeps by tag, so its state is restored with the activity.
 * It holds the live current demand of the section on screen and keeps the monitoring service's
 * current readings in step with it: the demand is sent while the activity is started and ended
 * while it is stopped, so no live current is read for a screen nobody sees; the readings come back
 * through serviceCurrent. Opening the app starts the monitor when monitoring is wanted, and
 * settings reloads make the running monitor re-read the settings.
 */
package codes.swistak.batterymonitor.app

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import codes.swistak.batterymonitor.monitoring.BatteryCurrentReading
import codes.swistak.batterymonitor.monitoring.BatteryInfoService
import codes.swistak.batterymonitor.monitoring.MonitoringDesiredState
import codes.swistak.batterymonitor.monitoring.presentation.CurrentDemand
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PersistentFragment : Fragment() {
    /** The demand of the section on screen; null while nothing reads live current. */
    internal var currentDemand: CurrentDemand? = null
        private set

    /** The live current the running service reads for the demand (its average when the demand prefers it). */
    internal val serviceCurrent = MutableStateFlow<BatteryCurrentReading?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentDemand = savedInstanceState?.let { CurrentDemand.fromBundle(it) }
        // Opening the app records the monitoring wish (from the "autostart" setting while none is
        // stored) and starts the monitor when monitoring is wanted.
        if (savedInstanceState == null) {
            MonitoringDesiredState.initialize(requireContext())
            if (MonitoringDesiredState.read(requireContext())) BatteryInfoService.startForegroundServiceSafely(requireContext())
        }
        lifecycleScope.launch {
            BatteryInfoService.currentState.collect { state ->
                serviceCurrent.value = state.sample.selected(currentDemand?.preferAverage == true).takeIf { state.connected }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        currentDemand?.let { BatteryInfoService.setCurrentDemand(requireContext(), it) }
    }

    override fun onStop() {
        if (currentDemand != null) BatteryInfoService.setCurrentDemand(requireContext(), null)
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        currentDemand?.let { outState.putAll(it.toBundle(0L)) }
    }

    internal fun setCurrentDemand(demand: CurrentDemand?) {
        if (demand == currentDemand) return
        currentDemand = demand
        if (isVisibleStarted()) BatteryInfoService.setCurrentDemand(requireContext(), demand)
    }

    /** Asks for a reading now: sending the demand again restarts the service's current reads. */
    internal fun refreshCurrent() {
        val demand = currentDemand ?: return
        if (isVisibleStarted()) BatteryInfoService.setCurrentDemand(requireContext(), demand)
    }

    /** The monitor re-reads the settings (its notification and the widgets show them at once). */
    internal fun reloadSettings() {
        val context = context ?: return
        BatteryInfoService.reloadSettings(context)
    }

    private fun isVisibleStarted(): Boolean = isAdded && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    /** The old notification onboarding dialog; BatteryInfoFragmentFactory never recreates it. */
    class OnboardingDialogFragment : DialogFragment()
}
