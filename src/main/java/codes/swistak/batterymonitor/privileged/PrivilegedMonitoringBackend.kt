/*
 * Reads advanced battery snapshots through a privileged command executor and ties all cached state
 * to one connection. Each read first checks the connection and executor, and resets caches when
 * the revision or owning pid changes. It can then require uid 0 before letting the stats collector
 * probe through a wrapper that notices a failed battery dump. Capability caches, the revision/pid
 * pair and the root verdict timestamps are cleared together by invalidate whenever ownership
 * lapses, the backend fails or an exception escapes.
 */
package codes.swistak.batterymonitor.privileged

import android.content.Context
import codes.swistak.batterymonitor.advancedstats.AdvancedBatterySnapshot
import codes.swistak.batterymonitor.advancedstats.AdvancedBatteryStatsCollector
import codes.swistak.batterymonitor.advancedstats.MonitoringBatteryCapabilities
import codes.swistak.batterymonitor.common.CommandExecutor
import codes.swistak.batterymonitor.monitoring.BatteryMeasurementTime
import codes.swistak.batterymonitor.monitoring.projectPrivilegedBatteryReading

internal class PrivilegedMonitoringBackend(
    private val requireRoot: Boolean,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
    private val measurementTime: () -> BatteryMeasurementTime = { BatteryMeasurementTime.now() },
) {
    private val capabilities = MonitoringBatteryCapabilities(clock)
    // Revision and pid of the connection the cached capabilities belong to; null after invalidate,
    // so the next read adopts the new values.
    private var revision: Long? = null
    private var ownerPid: Int? = null
    // Millisecond timestamps of the last root verdict; at most one is non-null.
    private var rootVerifiedAtMillis: Long? = null
    private var rootDeniedAtMillis: Long? = null

    @Synchronized
    fun read(
        executor: CommandExecutor,
        newRevision: Long,
        isConnected: () -> Boolean,
        context: Context? = null,
        pid: Int = 0,
    ): AdvancedBatterySnapshot? {
        val owner = { isConnected() && executor.isValid() }
        if (!owner()) {
            invalidate()
            return null
        }
        // A new connection revision or process clears capabilities learned from the previous one
        // before they can be reused.
        if (revision != newRevision || ownerPid != pid) {
            invalidate()
            revision = newRevision
            ownerPid = pid
        }

        val guardedExecutor = GuardedPrivilegedCommandExecutor(executor, owner)
        var snapshot: AdvancedBatterySnapshot? = null
        try {
            if (requireRoot && !rootAvailable(guardedExecutor)) return null
            var backendFailed = false
            val probeExecutor = object : CommandExecutor {
                override fun run(command: String): String? = guardedExecutor.run(command)
                override fun runRaw(command: String): String? {
                    val output = guardedExecutor.runRaw(command)
                    // A null battery dump marks the backend failed; caches are dropped after
                    // collection, but the snapshot may still be returned.
                    if (command == "dumpsys battery" && output == null) backendFailed = true
                    return output
                }
                override fun isValid(): Boolean = guardedExecutor.isValid()
            }
            snapshot = AdvancedBatteryStatsCollector.collectMonitoring(
                executor = probeExecutor,
                context = context,
                clock = measurementTime,
                capabilities = capabilities,
            )
            if (backendFailed) invalidate()
            // Ownership is checked again because the connection may have dropped during
            // collection; a snapshot without measurements counts as no reading.
            if (!owner() || !projectPrivilegedBatteryReading(snapshot).hasMeasurements()) return null
            return snapshot
        } catch (e: Throwable) {
            invalidate()
            throw e
        } finally {
            // Drop cached state once the owner is no longer valid.
            if (!owner()) invalidate()
        }
    }

    private fun rootAvailable(executor: CommandExecutor): Boolean {
        val now = clock()
        // Verified at 1000 ms: a call at 60999 trusts it without running id, while one at 61000
        // probes again; a negative gap from a clock going backwards also probes again.
        if (rootVerifiedAtMillis?.let { now - it in 0 until RootVerifierTtlMillis } == true) return true
        if (rootDeniedAtMillis?.let { now - it in 0 until RootDeniedRetryMillis } == true) return false
        val verifiedUid0 = executor.run("id")?.contains("uid=0") == true
        if (verifiedUid0) {
            rootVerifiedAtMillis = clock()
            rootDeniedAtMillis = null
        } else {
            capabilities.invalidate()
            rootVerifiedAtMillis = null
            rootDeniedAtMillis = clock()
        }
        return verifiedUid0
    }

    fun invalidate() {
        capabilities.invalidate()
        revision = null
        ownerPid = null
        rootVerifiedAtMillis = null
        rootDeniedAtMillis = null
    }

    private companion object {
        const val RootVerifierTtlMillis = 60_000L
        const val RootDeniedRetryMillis = 5_000L
    }
}
