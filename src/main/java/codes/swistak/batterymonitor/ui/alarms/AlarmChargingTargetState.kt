/*
 * Exposes the resolved charging-target percentage as a StateFlow and reads it on the IO dispatcher
 * only while the state is active. Activation and relevant preference changes first run
 * prepareAccess and then force a refresh. A new value on accessChanges also forces a refresh,
 * unless it arrives while prepareAccess is running. Each refresh bumps generation and cancels the
 * previous job, so only the latest request that finishes while still active publishes its value.
 * The mutex serializes reads and access to the cached provider, and the preference listener is
 * unregistered when the collecting coroutine ends.
 */
package codes.swistak.batterymonitor.ui.alarms

import android.content.SharedPreferences
import codes.swistak.batterymonitor.monitoring.charginglimit.ChargingLimitProvider
import codes.swistak.batterymonitor.monitoring.charginglimit.ChargingTargetResolver
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AlarmChargingTargetState(
    private val preferences: SharedPreferences,
    private val scope: CoroutineScope,
    private val createProvider: () -> ChargingLimitProvider,
    private val accessChanges: StateFlow<Long>,
    private val prepareAccess: () -> Unit,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Null until the first refresh completes, and it keeps the last published value after
     * deactivation.
     */
    private val mutableTarget = MutableStateFlow<Int?>(null)
    val target: StateFlow<Int?> = mutableTarget.asStateFlow()

    private val readMutex = Mutex()
    private var active = false
    /**
     * Every refresh and every deactivation increments this, and a job publishes only if its
     * captured number is still current: for example, request 3 finishing after request 4 has
     * started is dropped.
     */
    private var generation = 0L
    private var provider: ChargingLimitProvider? = null
    private var refreshJob: Job? = null
    private var accessVersion = accessChanges.value
    /**
     * True only while prepareAccess runs, so access changes it causes don't start a second
     * refresh, because refreshAccess forces one itself afterwards.
     */
    private var preparingAccess = false

    /**
     * A null key is handled as if any watched key had changed.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (
            key == null ||
            key in setOf("charging_target_mode", "custom_charging_target", "use_privileged_access")
        ) refreshAccess()
    }

    init {
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
        scope.launch {
            try {
                accessChanges.collect {
                    if (!preparingAccess && it != accessVersion) refresh(force = true)
                }
            } finally {
                preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
            }
        }
    }

    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        if (active) refreshAccess() else {
            // Bumping generation makes an in-flight job discard its result even if it has already
            // passed its cancellation checks.
            generation++
            refreshJob?.cancel()
        }
    }

    private fun refreshAccess() {
        if (!active) return
        preparingAccess = true
        try {
            prepareAccess()
        } finally {
            preparingAccess = false
        }
        refresh(force = true)
    }

    fun refresh(force: Boolean = false) {
        // Without force, a refresh that is still running is left to finish, while forced calls
        // replace it.
        if (!active || !force && refreshJob?.isActive == true) return
        accessVersion = accessChanges.value
        val expectedAccess = accessVersion
        val request = ++generation
        refreshJob?.cancel()
        refreshJob = scope.launch {
            val resolved = withContext(ioDispatcher) {
                readMutex.withLock {
                    coroutineContext.ensureActive()
                    // A forced refresh drops the cached provider, so a fresh one is created for
                    // the current access settings.
                    if (force) provider = null
                    try {
                        ChargingTargetResolver(preferences) {
                            (provider ?: createProvider().also { provider = it }).readState()
                        }.resolveChargingTarget().percent
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so it isn't turned into the fallback value.
                        throw error
                    } catch (_: Exception) {
                        // Any other failure while creating the provider or resolving the target
                        // yields 100.
                        100
                    }
                }
            }
            // Drop stale results; re-read if access changed while resolving
            if (active && request == generation) {
                // If access changed during the read, the result may reflect the old access, so a
                // new forced refresh runs instead of publishing it.
                if (expectedAccess != accessChanges.value) refresh(force = true)
                else mutableTarget.value = resolved
            }
        }
    }
}
