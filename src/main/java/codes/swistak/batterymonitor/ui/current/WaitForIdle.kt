/*
 * Suspends the caller until the shared privileged reader reports idle, by blocking on the result
 * of whenIdle.
 */
package codes.swistak.batterymonitor.ui.current

import codes.swistak.batterymonitor.monitoring.PrivilegedBatteryReader

/**
 * Blocks until the privileged reader is back to the idle state.
 *
 * [PrivilegedBatteryReader.whenIdle] blocks, so callers must run this on the
 * IO dispatcher, never on the main thread.
 */
internal suspend fun waitForIdle() {
    // The value returned by get() is ignored; only the wait matters.
    PrivilegedBatteryReader.shared.whenIdle().get()
}
