/*
 * Runs root shell commands one at a time through a single shared RootSession, which is opened
 * lazily, dropped on failure or on disable, and closed on a worker thread. Each caller brings a
 * generation and a validity check that is evaluated again at every stage: waiting for the fair
 * command lock, acquiring the session, waiting for the result and accepting it. Any change of
 * generation therefore makes pending work stop. The fields below are guarded by the state monitor,
 * while commands admits one caller at a time. A caller must pass enter before acquire, and finally
 * always releases the lock.
 */
package codes.swistak.batterymonitor.common

import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock

internal class RootSessionOwner(
    private val factory: () -> RootSession,
    private val timeoutMillis: Long = 10_000L,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
    private val isMainThread: () -> Boolean = { false },
    private val workers: Executor =
        Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "battery-root-session").apply { isDaemon = true }
        },
) {
  private val state = Any()
  // Fair lock held from a successful enter until the finally block of run or requestAccess, so
  // commands run one at a time in arrival order.
  private val commands = ReentrantLock(true)
  private var session: RootSession? = null

  @Volatile private var enabled = false
  // Bumped on every enable toggle and every session retirement, so any caller holding an older
  // value fails permitted and stops.
  @Volatile var generation = 0L
      private set
  // Set when the session refuses root; together with failures and retryAt it blocks automatic
  // acquisition until setEnabled or requestAccess clears it.
  private var denied = false
  private var failures = 0
  private var retryAt = 0L

  fun setEnabled(enabled: Boolean, operation: () -> Unit) {
    var retired: RootSession? = null
    synchronized(state) {
      // The caller's operation runs under the monitor even when the flag is unchanged, so its own
      // updates are atomic with the toggle.
      operation()
      if (this.enabled == enabled) return
      this.enabled = enabled
      generation++
      denied = false
      failures = 0
      retryAt = 0L
      if (!enabled) {
        retired = session
        session = null
      }
    }
    // Closing happens outside the monitor so that a slow close cannot hold up other callers.
    retired?.let(::closeLater)
  }

  fun run(policy: String, generation: Long, operation: () -> Boolean): String? {
    val caller = Thread.currentThread()
    // Valid only while the caller is not interrupted, the generation is unchanged, root use is
    // enabled and the caller's own check passes.
    val current = { !caller.isInterrupted && permitted(generation, false, operation) }
    var output: String? = null
    if (!enter(current)) return null
    try {
      val active = acquire(current, false) ?: return null
      val result =
          await(active, current) { active.execute(policy) } as RootCommandResult?
              ?: return null
      synchronized(state) {
        // The result only counts while this call is still current and its session is still active.
        if (!current() || session !== active) return null
        failures = 0
        retryAt = 0L
        // A non-zero exit still clears the backoff but yields null, so exit code 1 gives null
        // while exit code 0 gives the captured output.
        output = result.output.takeIf { result.exitCode == 0 }
      }
    } finally {
      commands.unlock()
    }
    return output
  }

  fun requestAccess(operation: () -> Boolean, onGranted: () -> Unit): Boolean {
    val caller = Thread.currentThread()
    // The request stays valid only while the generation seen at entry is unchanged; it may run
    // while root use is disabled.
    val begin = generation
    val current = { !caller.isInterrupted && permitted(begin, true, operation) }
    if (!enter(current)) return false
    var retired: RootSession? = null
    try {
      // Backoff and denial are ignored here, so an explicit request always gets a fresh attempt.
      val active = acquire(current, true) ?: return false
      synchronized(state) {
        if (!current() || session !== active) return false
        onGranted()
        failures = 0
        retryAt = 0L
        // The caller's check runs again after onGranted, and the session is confirmed unchanged
        // before true is reported.
        if (Thread.currentThread().isInterrupted || !operation() || session !== active) {
          return false
        }
      }
      return true
    } finally {
      // A session opened while root use is disabled is detached here, so it does not outlive the
      // access request.
      synchronized(state) {
        if (!enabled) {
          retired = session
          session = null
        }
      }
      retired?.let(::closeLater)
      commands.unlock()
    }
  }

  private fun permitted(
      expected: Long,
      allowDisabledSetup: Boolean,
      operation: () -> Boolean,
  ): Boolean = !Thread.currentThread().isInterrupted && expected == generation &&
      (enabled || allowDisabledSetup) && operation()

  // Returns true only while holding commands, and the main thread never enters. The lock is tried
  // in 25 ms slices so a caller that goes stale stops waiting.
  private fun enter(operation: () -> Boolean): Boolean {
    if (isMainThread()) return false
    try {
      while (operation()) {
        if (commands.tryLock(25L, TimeUnit.MILLISECONDS)) {
          // The state may have changed during the wait, so the check is repeated once the lock is
          // held.
          if (operation()) return true
          commands.unlock()
          return false
        }
      }
    } catch (_: InterruptedException) {
      Thread.currentThread().interrupt()
    }
    return false
  }

  private fun acquire(operation: () -> Boolean, ignoreBackoff: Boolean): RootSession? {
    var active: RootSession
    synchronized(state) {
      if (!operation()) return null
      // An existing session is reused without asking for root again.
      session?.let { return it }
      if (ignoreBackoff) {
        denied = false
        failures = 0
        retryAt = 0L
      } else {
        // After the first failure, retryAt is now plus 1000 ms; after three consecutive failures,
        // automatic attempts stop until something resets the counter.
        if (denied || failures >= 3 || clock() < retryAt) return null
      }
      // The new session is published before its acquire finishes, so a disable or retire running
      // concurrently can detach it.
      active = factory()
      session = active
    }
    if (!operation()) { retire(active, false); return null }
    val acquired =
        await(active, operation, active::acquire) as Boolean? ?: run {
          // No answer from the session in time, or the call was cancelled.
          retire(active, false)
          return null
        }
    if (!acquired) {
      // Denial is recorded only if this session is still the current one.
      synchronized(state) { if (session === active) denied = true }
      retire(active, false)
      return null
    }
    return if (operation()) active else null
  }

  // Runs body on a worker and polls in slices of at most 25 ms until timeoutMillis runs out. It
  // keeps waiting while the caller is valid, or while the target is still the enabled current
  // session, so a command already sent can finish. It returns null on timeout, interrupt or
  // failure. In those cases an unfinished or orphaned task retires the session as failed and is
  // cancelled with interruption.
  private fun await(
      target: RootSession,
      operation: () -> Boolean,
      body: () -> Any?,
  ): Any? {
    if (!operation()) return null
    // The worker runs body only if the caller is still valid when it starts.
    val future = FutureTask { if (operation()) body() else null }
    workers.execute(future)
    val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
    try {
      while (operation() || canDrain(target)) {
        val remaining = deadline - System.nanoTime()
        if (remaining <= 0L) break
        try {
          return future.get(minOf(remaining, 25_000_000L), TimeUnit.NANOSECONDS)
        } catch (_: TimeoutException) {
          // Keep polling until the deadline.
        }
      }
    } catch (_: InterruptedException) {
      Thread.currentThread().interrupt()
    } catch (_: ExecutionException) {
      // The operation failed; drop the session as a failure.
      retire(target, true)
    } finally {
      if (!future.isDone || (!operation() && !canDrain(target))) {
        retire(target, true)
        future.cancel(true)
      }
    }
    return null
  }

  private fun canDrain(target: RootSession): Boolean =
      synchronized(state) { enabled && session === target && !Thread.currentThread().isInterrupted }

  // Acts only if target is still the current session; bumping generation makes every in-flight
  // caller stale.
  private fun retire(target: RootSession, failed: Boolean) {
    var shouldClose: Boolean
    synchronized(state) {
      shouldClose = session === target
      if (!shouldClose) return
      session = null
      generation++
      if (failed) {
        // Back off before the next automatic attempt.
        failures++
        retryAt = clock() + if (failures == 1) 1_000L else 5_000L
      }
    }
    if (shouldClose) {
      closeLater(target)
    }
  }

  private fun closeLater(target: RootSession) {
    workers.execute {
      // Errors from close are discarded.
      runCatching { target.close() }
    }
  }
}
