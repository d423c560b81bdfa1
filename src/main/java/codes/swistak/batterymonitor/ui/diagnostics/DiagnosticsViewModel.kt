/*
 * Collects the diagnostics snapshots while the section is visible: the platform's values
 * (BatteryManager and the battery broadcast), the raw values the app's own shell can read, and,
 * when privileged access is enabled, a privileged snapshot through root or Shizuku. A privileged
 * source that fails keeps its previous values as retained. Root and Shizuku requests record a
 * refusal or a missing service as the status the privileged row shows.
 */
package codes.swistak.batterymonitor.ui.diagnostics

import android.app.Application
import android.content.Context
import android.os.BatteryManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.advancedstats.AdvancedBatterySnapshot
import codes.swistak.batterymonitor.advancedstats.AdvancedBatteryStatsCollector
import codes.swistak.batterymonitor.privileged.PrivilegedAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DiagnosticsViewModel(application: Application) : AndroidViewModel(application) {
    private val mutableState = MutableStateFlow(DiagnosticsState())
    val state: StateFlow<DiagnosticsState> = mutableState.asStateFlow()

    internal val projectionCache = DiagnosticsProjectionCache()

    private var active = false
    private var refreshJob: Job? = null
    private var accessJob: Job? = null

    private val context: Context get() = getApplication()

    private val preferences
        get() = context.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)

    val privilegedEnabledInSettings: Boolean
        get() = preferences.getBoolean("use_privileged_access", false)

    /** Collection runs only while the screen is visible; a change of access refreshes it. */
    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        if (value) {
            PrivilegedAccess.initialize(context)
            accessJob = viewModelScope.launch { PrivilegedAccess.accessChanges.drop(1).collect { refresh() } }
            refresh()
        } else {
            accessJob?.cancel()
            refreshJob?.cancel()
            mutableState.update { it.withoutPendingLoad() }
        }
    }

    fun refresh() {
        if (!active) return
        val enabled = privilegedEnabledInSettings
        PrivilegedAccess.isEnabled = enabled
        val charging = (context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)?.isCharging == true
        mutableState.update { it.startingRefresh(enabled, charging).copy(rawLoading = true) }
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            val (basic, appRaw) = withContext(Dispatchers.IO) {
                AdvancedBatteryStatsCollector.collectBasic(context) to
                    AdvancedBatteryStatsCollector.collectAppRaw(null) { !isActive }
            }
            mutableState.update { it.copy(basic = basic, appRaw = appRaw ?: it.appRaw, rawLoading = false) }
            val current = state.value
            val advanced = if (current.allowsPrivilegedCollection(enabled, active)) {
                withContext(Dispatchers.IO) { collectPrivileged() }
            } else {
                null
            }
            mutableState.update { state ->
                val previous = state.advanced
                val settled = state.copy(advanced = advanced?.retainFrom(previous) ?: previous.takeIf { enabled })
                    .withoutPendingLoad()
                settled.copy(
                    status = when {
                        !enabled -> settled.status
                        advanced != null -> 0
                        PrivilegedAccess.shizukuRunning() && !PrivilegedAccess.shizukuGranted() &&
                            !PrivilegedAccess.rootGranted -> R.string.diag_status_waiting_permission
                        else -> settled.status
                    },
                )
            }
        }
    }

    /** Root when granted, otherwise the Shizuku user service; null when neither is usable. */
    private fun collectPrivileged(): AdvancedBatterySnapshot? = when {
        PrivilegedAccess.rootGranted -> AdvancedBatteryStatsCollector.collect(
            PrivilegedAccess.rootExecutor(),
            AdvancedBatterySnapshot.ACCESS_ROOT,
            0,
            null,
            includeRaw = true,
        ).takeIf { it.hasStats() }
        PrivilegedAccess.shizukuGranted() -> PrivilegedAccess.collectShizukuSnapshot { !active }
        else -> null
    }

    /** Asks for root; a refusal (or no su at all) is shown as the privileged status. */
    fun requestRoot(onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            val granted = withContext(Dispatchers.IO) { PrivilegedAccess.requestRoot() }
            mutableState.update { it.copy(status = if (granted) 0 else R.string.diag_root_denied) }
            onResult(granted)
            refresh()
        }
    }

    /** Asks Shizuku for permission; without a running Shizuku service that is shown as the status. */
    fun requestShizuku(): Boolean {
        val asked = PrivilegedAccess.requestShizukuPermission()
        mutableState.update {
            it.copy(status = if (asked) R.string.diag_status_waiting_permission else R.string.diag_shizuku_unavailable)
        }
        return asked
    }

    /**
     * Turns privileged access on or off; turning it on asks Shizuku if it runs, otherwise root.
     * [onDone] runs once the request has ended (for root, once it was answered).
     */
    fun setPrivilegedEnabled(enabled: Boolean, onDone: () -> Unit = {}) {
        preferences.edit().putBoolean("use_privileged_access", enabled).apply()
        PrivilegedAccess.isEnabled = enabled
        if (!enabled) {
            mutableState.update { it.copy(advanced = null, status = 0) }
            refresh()
            return onDone()
        }
        when {
            PrivilegedAccess.rootGranted || PrivilegedAccess.shizukuGranted() -> refresh()
            PrivilegedAccess.shizukuRunning() -> requestShizuku()
            else -> return requestRoot { onDone() }
        }
        onDone()
    }
}
