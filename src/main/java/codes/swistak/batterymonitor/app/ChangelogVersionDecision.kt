/*
 * Holds an optional baseline version and a pending flag, compared by value.
 */
package codes.swistak.batterymonitor.app

data class ChangelogVersionDecision(
    val baselineVersion: Long?,
    val pending: Boolean,
)
