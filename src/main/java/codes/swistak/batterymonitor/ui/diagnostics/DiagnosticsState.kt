/*
 * Holds the diagnostics screen's snapshots and load flags as an immutable value, where every
 * transition returns a copy. startingRefresh marks a refresh as begun, and withoutPendingLoad ends
 * it while keeping the advanced result already present. Both transitions pass through
 * settledStatus, which strips the transient status codes so they are not carried forward.
 * privilegedAccessStatus reduces the flags to a single string resource for display, and a status
 * of 0 means no explicit status is set.
 */
package codes.swistak.batterymonitor.ui.diagnostics

import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.advancedstats.AdvancedBatterySnapshot

/**
 * Represents diagnostics data availability.
 *
 * @param basic           Basic snapshot.
 * @param advanced        Advanced snapshot.
 * @param appRaw          Raw app snapshot.
 * @param rawLoading      `true` while raw collection is pending.
 * @param rawStatus       Resource identifier that describes the raw-feed status.
 * @param status          Resource identifier describing the privileged availability status.
 * @param loading         `true` while a refresh is running.
 * @param stale           `true` while the shown advanced data may be outdated.
 * @param privilegedEnabled Whether the current UI session allows privileged reads.
 */
data class DiagnosticsState(
    val basic: AdvancedBatterySnapshot? = null,
    val advanced: AdvancedBatterySnapshot? = null,
    val appRaw: AdvancedBatterySnapshot? = null,
    val rawLoading: Boolean = false,
    val rawStatus: Int = 0,
    val status: Int = 0,
    val loading: Boolean = false,
    val stale: Boolean = false,
    private val privilegedEnabled: Boolean = false,
) {
    /**
     * The user-visible privileged access status: disabled access, the current status, usable privileged
     * access, or no usable access.
     */
    val privilegedAccessStatus: Int
        get() = when {
            // Order matters: the session flag is checked before any stored status, so a disabled
            // session always reads as disabled.
            !privilegedEnabled -> R.string.currently_disabled
            // Any nonzero status, including a transient loading code, is shown as it is before
            // stats are consulted.
            status != 0 -> status
            // hasStats is only reached when advanced is non-null; a null snapshot falls through to
            // no access.
            advanced?.hasStats() == true -> R.string.yes
            else -> R.string.diag_status_no_access
        }

    /**
     * Checks both caller gates together with the session's privileged flag.
     *
     * @return Whether privileged collection may start.
     */
    fun allowsPrivilegedCollection(
        enabledInSettings: Boolean,
        hasVisibleConsumer: Boolean,
    ): Boolean = enabledInSettings && hasVisibleConsumer && privilegedEnabled

    /**
     * Starts a refresh without producing a collection result.
     *
     * @param privileged Whether privileged access is allowed.
     * @param charging Whether the device is charging.
     * @return State whose loading, status, and stale fields describe the started refresh.
     */
    fun startingRefresh(privileged: Boolean, charging: Boolean): DiagnosticsState = copy(
        advanced = if (privileged) advanced else null,
        status = when {
            // When privileges are off, advanced was cleared above and stale ends up false. With
            // privileges on, charging shows loading; otherwise the settled status is kept, so an
            // earlier loading or disabled code becomes 0. For example, with privileged on,
            // charging, and a non-null advanced, stale becomes true.
            !privileged -> R.string.currently_disabled
            charging -> R.string.diag_status_loading
            else -> settledStatus()
        },
        loading = true,
        stale = privileged && (stale || charging && advanced != null),
        privilegedEnabled = privileged,
    )

    /**
     * Settles the current load without replacing a collection result.
     *
     * @return Completed status paired with the result already present in this state.
     */
    fun withoutPendingLoad(): DiagnosticsState = copy(
        rawLoading = false,
        status = settledStatus(),
        loading = false,
        stale = advanced != null,
    )

    /** @return Current status, or 0 when it is a transient disabled, loading, or waiting status. */
    fun settledStatus(): Int = when (status) {
        // For example, diag_status_loading yields 0, so withoutPendingLoad clears it, while any
        // other code passes through unchanged.
        R.string.currently_disabled,
        R.string.diag_status_loading,
        R.string.diag_status_waiting_permission -> 0
        else -> status
    }
}
