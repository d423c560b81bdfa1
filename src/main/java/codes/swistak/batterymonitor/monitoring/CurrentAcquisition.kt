/*
 * Coalesces concurrent requests for a battery current sample into one pending Request, reads the
 * instant and optionally average values on the executor, then hands a dispatch step to deliver,
 * which runs every waiting callback with one CurrentSample. All shared state (closed, pending and
 * each Request's fields) is guarded by lock, and a request is finished only while it is still the
 * pending one. If the average is asked for after the read pass has run, publish sends the request
 * back to the executor for an average-only pass. close drops waiting callbacks without calling
 * them.
 */
package codes.swistak.batterymonitor.monitoring

import java.util.concurrent.Executor

internal class CurrentAcquisition(
    private val readNow: () -> BatteryCurrentReading?,
    private val readAverage: () -> BatteryCurrentReading?,
    private val executor: Executor,
    private val deliver: (() -> Unit) -> Unit,
) {
    private val lock = Any()
    private var closed = false
    /**
     * At most one request is in flight; later callers join it instead of starting another read.
     */
    private var pending: Request? = null

    /**
     * A joining caller ORs in its average wish, so calls with false and then true share one read
     * of both values; only the caller that created the request starts acquisition, outside the
     * lock.
     */
    fun read(includeAverage: Boolean, callback: (CurrentSample) -> Unit) {
        val request = synchronized(lock) {
            if (closed) {
                return
            }
            pending?.let { existing ->
                existing.includeAverage = existing.includeAverage || includeAverage
                existing.callbacks += callback
                return
            }

            Request(includeAverage).also { request ->
                request.callbacks += callback
                pending = request
            }
        }

        acquire(request, readNow = true)
    }

    /**
     * Upgrades the in-flight request to include the average; returns false when closed or nothing
     * is pending.
     */
    fun requestAverage(): Boolean = synchronized(lock) {
        if (closed) {
            return false
        }
        val request = pending ?: return false
        request.includeAverage = true
        true
    }

    fun close() {
        synchronized(lock) {
            closed = true
            pending?.callbacks?.clear()
            pending = null
        }
    }

    /**
     * readNow is false only on a retry, so the earlier instant value is kept and just the average
     * is read.
     */
    private fun acquire(request: Request, readNow: Boolean) {
        try {
            executor.execute {
                val shouldRead = synchronized(lock) {
                    // Identity check: a task for a request that was closed or replaced does
                    // nothing.
                    !closed && pending === request
                }
                if (!shouldRead) {
                    return@execute
                }
                if (readNow) {
                    // A throwing reader yields a null reading instead of propagating.
                    val value = runCatching { this.readNow() }.getOrNull()
                    synchronized(lock) { request.now = value }
                }
                val shouldReadAverage = synchronized(lock) {
                    !closed &&
                        pending === request &&
                        request.includeAverage &&
                        !request.averageRead
                }
                if (shouldReadAverage) {
                    val value = runCatching { this.readAverage() }.getOrNull()
                    synchronized(lock) {
                        request.average = value
                        request.averageRead = true
                    }
                }
                publish(request)
            }
        } catch (_: RuntimeException) {
            // If the executor rejects the task, the average is marked as read so publish finishes
            // with the values already set rather than retrying forever.
            synchronized(lock) { request.averageRead = true }
            publish(request)
        }
    }

    private fun publish(request: Request) {
        // Makes runDispatch run at most once, even if deliver calls it and then throws, triggering
        // the fallback call.
        var dispatched = false
        val runDispatch: () -> Unit = dispatch@{
            val callbacks = synchronized(lock) {
                if (dispatched) {
                    return@dispatch
                }
                dispatched = true
                // Not ready when the average was requested after the read pass; the request is
                // then retried.
                if (closed ||
                    pending !== request ||
                    (request.includeAverage && !request.averageRead)
                ) {
                    null
                } else {
                    // Clearing pending before calling back lets a callback start a fresh request.
                    pending = null
                    request.callbacks.toList().also { request.callbacks.clear() }
                }
            }
            if (callbacks == null) {
                val shouldRetry = synchronized(lock) { !closed && pending === request }
                if (shouldRetry) {
                    acquire(request, readNow = false)
                }
            } else {
                val sample = CurrentSample(request.now, request.average)
                for (callback in callbacks) {
                    // A close during dispatch stops the remaining callbacks.
                    if (synchronized(lock) { closed }) {
                        break
                    }
                    // One callback's exception does not stop the others.
                    runCatching { callback(sample) }
                }
            }
        }
        try {
            deliver(runDispatch)
        } catch (_: RuntimeException) {
            // If deliver throws, dispatch runs on the current thread.
            runDispatch()
        }
    }

    private class Request(var includeAverage: Boolean) {
        var now: BatteryCurrentReading? = null
        var average: BatteryCurrentReading? = null
        /**
         * Records that the average pass ran, even when its result is null.
         */
        var averageRead: Boolean = false
        val callbacks = mutableListOf<(CurrentSample) -> Unit>()
    }
}
