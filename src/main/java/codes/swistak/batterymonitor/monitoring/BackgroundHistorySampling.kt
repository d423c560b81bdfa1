/*
 * Keeps battery history sampling going in the background in one of two modes named by a
 * caller-supplied string: holding a partial wake lock all the time, or arming an exact wakeup
 * alarm about every two minutes. reconcile() turns the requested mode into an allowed one, then
 * acquires or releases the continuous wake lock and arms or cancels the alarm to match. When the
 * alarm fires on the given handler, it reconciles again, which re-arms the next alarm, and hands a
 * short wake lock to the sample callback.
 */
package codes.swistak.batterymonitor.monitoring

import android.app.AlarmManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

internal class BackgroundHistorySampling(
    context: Context,
    private val handler: Handler,
    private val requestedMode: () -> String?,
    private val lastSampleElapsed: () -> Long?,
    private val sample: (PowerManager.WakeLock?) -> Unit,
) {
    private val packageName = context.packageName
    private val alarms = context.getSystemService(AlarmManager::class.java)
    private val power = context.getSystemService(PowerManager::class.java)

    private var continuousWakeLock: PowerManager.WakeLock? = null
    private var scheduledSample: ScheduledSample? = null
    private var sampleWakeLock: PowerManager.WakeLock? = null

    fun reconcile() {
        reconcile(availableMode())
    }

    fun stop() {
        reconcile(null)
    }

    /**
     * Yields null, meaning no background sampling, for an unknown or null request, when battery
     * optimizations still apply, or when exact alarms are missing or not permitted; the permission
     * check applies only from Android S on.
     */
    private fun availableMode(): String? {
        val requested = requestedMode()
        if (requested != EXACT_ALARM && requested != KEEP_CPU_AWAKE) {
            return null
        }
        val powerManager = power
        if (powerManager?.isIgnoringBatteryOptimizations(packageName) != true) {
            return null
        }
        if (requested == EXACT_ALARM &&
            (alarms == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms())
        ) {
            return null
        }
        return requested
    }

    /**
     * Null releases both wake locks and cancels any alarm; a repeated KEEP_CPU_AWAKE keeps the
     * held lock instead of taking a second one.
     */
    private fun reconcile(activeMode: String?) {
        val keepAwake = activeMode == KEEP_CPU_AWAKE
        val currentWakeLock = continuousWakeLock
        if (keepAwake) {
            if (currentWakeLock == null) {
                continuousWakeLock = acquireContinuousWakeLock()
            }
        } else {
            currentWakeLock?.release()
            continuousWakeLock = null
        }

        if (activeMode == EXACT_ALARM) {
            scheduleExactSample()
        } else {
            cancelExactSample()
            sampleWakeLock?.release()
            sampleWakeLock = null
        }
    }

    private fun acquireContinuousWakeLock(): PowerManager.WakeLock? = try {
        power?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BatteryMonitor:ContinuousHistory")?.apply {
            // Not reference-counted, so a single release() frees the lock.
            setReferenceCounted(false)
            acquire()
        }
    } catch (error: SecurityException) {
        Log.w(TAG, "Unable to keep the CPU awake for battery history", error)
        null
    }

    private fun scheduleExactSample() {
        val alarmManager = alarms ?: return
        val now = SystemClock.elapsedRealtime()
        val observed = lastSampleElapsed()
        // If the last sample was at 100000 ms and now is 150000, the target is 220000; with a
        // stale sample it keeps the armed time, or uses now plus 120000.
        val target = if (observed != null && observed + SAMPLE_INTERVAL_MS > now) {
            observed + SAMPLE_INTERVAL_MS
        } else {
            scheduledSample?.elapsed ?: now + SAMPLE_INTERVAL_MS
        }
        // Stops the same alarm from being re-armed on every reconcile.
        if (scheduledSample?.elapsed == target) return

        // Declared first so the lambda can compare its own identity with the armed listener.
        var listener: AlarmManager.OnAlarmListener? = null
        listener = AlarmManager.OnAlarmListener {
            // Ignore alarms that were replaced or cancelled in the meantime
            if (scheduledSample?.listener === listener) {
                takeScheduledSample()
            }
        }

        try {
            cancelExactSample()
            alarmManager.setExact(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                target,
                TAG,
                listener,
                handler,
            )
            scheduledSample = ScheduledSample(target, listener)
        } catch (error: SecurityException) {
            stop()
            Log.w(TAG, "Exact history alarm unavailable; using the regular timer", error)
        }
    }

    private fun cancelExactSample() {
        val sample = scheduledSample ?: return
        scheduledSample = null
        alarms?.cancel(sample.listener)
    }

    private fun takeScheduledSample() {
        val now = SystemClock.elapsedRealtime()
        // Cleared before reconciling so the next target comes from now, not from the time that
        // just fired.
        scheduledSample = null
        val mode = availableMode()
        reconcile(mode)
        if (mode != EXACT_ALARM) return

        // Skips when a sample was recorded less than the interval ago; a negative gap does not
        // skip.
        val suppressDuplicate = lastSampleElapsed()?.let { observed ->
            now - observed in 0 until SAMPLE_INTERVAL_MS
        } ?: false
        if (suppressDuplicate) return

        sampleWakeLock?.release()
        val wakeLock = try {
            power?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BatteryMonitor:HistorySample")?.apply {
                setReferenceCounted(false)
                // The timeout bounds the hold if the callback never releases the lock.
                acquire(10_000L)
            }
        } catch (error: SecurityException) {
            Log.w(TAG, "Unable to keep the CPU awake for battery history", error)
            null
        }
        sampleWakeLock = wakeLock
        try {
            sample(wakeLock)
        } catch (error: RuntimeException) {
            wakeLock?.release()
            Log.w(TAG, "Unable to take a scheduled history sample", error)
        }
    }

    /**
     * The time lets unchanged targets be skipped, and the listener is used to cancel the alarm and
     * to spot stale firings.
     */
    private data class ScheduledSample(
        val elapsed: Long,
        val listener: AlarmManager.OnAlarmListener,
    )

    private companion object {
        const val TAG = "BackgroundHistorySampling"
        const val EXACT_ALARM = "exact_alarm"
        const val KEEP_CPU_AWAKE = "keep_cpu_awake"
        const val SAMPLE_INTERVAL_MS = 120_000L
    }
}
