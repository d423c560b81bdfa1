/*
 * Dispatches a pending startup system action once the activity is resumed, and returns at once
 * without waiting when none is set.
 */
package codes.swistak.batterymonitor.app

import androidx.lifecycle.withResumed

internal suspend fun BatteryInfoActivity.dispatchStartupWhenResumed() {
    startup.systemAction ?: return
    lifecycle.withResumed { dispatchStartupSystemAction() }
}
