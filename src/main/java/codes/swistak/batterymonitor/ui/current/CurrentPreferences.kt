/*
 * Immutable snapshot of the display, refresh, prediction, logging and access settings used by the
 * current-reading UI. As a data class, it compares by value.
 */
package codes.swistak.batterymonitor.ui.current

import codes.swistak.batterymonitor.settings.LongDurationFormat

internal data class CurrentPreferences(
    val showRemainingCharge: Boolean,
    val preferAverageCurrent: Boolean,
    val currentRefreshMillis: Long,
    val currentMultiplier: Int,
    val fahrenheit: Boolean,
    val longDurationFormat: LongDurationFormat,
    val predictionMethod: String,
    val loggingEnabled: Boolean,
    val usePrivilegedAccess: Boolean
)
