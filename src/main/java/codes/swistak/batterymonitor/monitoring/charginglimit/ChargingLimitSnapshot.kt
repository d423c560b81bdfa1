/*
 * Caches the charging-limit state for the current access: it runs reads on the worker executor and
 * applies each result through deliver. Each refresh call notices an access change, drops expired
 * state, and starts at most one read at a time. Each applied result sets the expiry, the next
 * refresh time and the read ids. All fields are plain vars touched by both refresh and the deliver
 * callback, so both must run on one thread.
 */
package codes.swistak.batterymonitor.monitoring.charginglimit

import java.util.concurrent.Executor

internal class ChargingLimitSnapshot(
    private val worker: Executor,
    private val deliver: ((() -> Unit) -> Unit),
    private val clock: () -> Long,
    private val currentAccess: () -> ChargingLimitAccess?,
    private val read: (ChargingLimitAccess) -> ChargingLimitState,
    private val onTargetChanged: () -> Unit,
) {
    private var access: ChargingLimitAccess? = null
    private var state: ChargingLimitState? = null
    private var expiresAt = 0L
    private var refreshAt: Long? = null
    /**
     * Incremented on every access change, and whenever a read completes without a target below
     * 100. A delivered result whose starting generation no longer matches is discarded.
     */
    private var generation = 0L
    private var inFlight = false
    private var nextRead = 0L
    /**
     * Id of a read that was requested but not yet applied. The next started read reuses it, so a
     * retried read keeps the same id.
     */
    private var pendingRead: Long? = null
    private var completedRead: Long? = null

    fun refresh(): ChargingLimitReading {
        val current = currentAccess()
        val now = clock()
        if (current != access) {
            access = current
            generation += 1L
            refreshAt = null
            state = null
            completedRead = null
            // If a read for the old access is still running, an id is reserved now. That stale
            // result will be discarded, and its retry reuses this id.
            pendingRead = if (current != null && inFlight) {
                ++nextRead
            } else {
                null
            }
        }
        if (now >= expiresAt) {
            state = null
            completedRead = null
        }
        // Only one read runs at a time. A new read waits for refreshAt, which is five seconds
        // after the last delivery.
        if (current != null && !inFlight && (refreshAt == null || now >= refreshAt!!)) {
            val readId = pendingRead ?: (++nextRead).also { pendingRead = it }
            inFlight = true
            val expectedGeneration = generation
            worker.execute {
                val result = try {
                    read(current)
                } catch (exception: Exception) {
                    ChargingLimitState.Unavailable(ChargingLimitUnavailableReason.READ_FAILED)
                }
                deliver {
                    inFlight = false
                    // The result belongs to an older access or generation, so it is dropped, and
                    // refresh starts a read for the current access.
                    if (expectedGeneration != generation || current != currentAccess()) {
                        refresh()
                    } else {
                        pendingRead = null
                        val delivered = clock()
                        val previous = state
                        val hadPrevious = previous != null
                        val previousTarget = resolveDetectedChargingTarget(previous)
                        // A result stays valid for 30 seconds, counted from when the read was requested.
                        expiresAt = now + 30_000L
                        // Example: a read requested at 1000 gives expiresAt 31000. If it is
                        // delivered at 31000 or later, state stays null.
                        state = result.takeUnless { delivered >= expiresAt }
                        val target = resolveDetectedChargingTarget(state)
                        // Only a target below 100 percent records the read id; otherwise the
                        // generation is bumped.
                        completedRead = if (target.percent < 100) readId else null
                        if (completedRead == null) {
                            generation += 1L
                        }
                        refreshAt = delivered + 5_000L
                        // Listeners are told about the first result after empty state and about
                        // any later change of target.
                        if (!hadPrevious || target != previousTarget) {
                            onTargetChanged()
                        }
                    }
                }
            }
        }
        return ChargingLimitReading(state, generation, pendingRead, completedRead)
    }
}
