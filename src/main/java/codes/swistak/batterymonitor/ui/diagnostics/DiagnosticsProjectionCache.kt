/*
 * Memoizes group lists per category and rebuilds them only when the snapshot list or format
 * changes. Raw groups depend on snapshots alone. Battery and charging groups are sliced from one
 * shared normalized list and then extended with device groups. The cached fields are read and
 * replaced under the instance lock.
 */
package codes.swistak.batterymonitor.ui.diagnostics

import codes.swistak.batterymonitor.advancedstats.AdvancedBatterySnapshot

internal class DiagnosticsProjectionCache {
    private var snapshots: List<AdvancedBatterySnapshot?>? = null
    private var format: DiagnosticsFormat? = null
    private var normalized: List<DiagnosticGroup>? = null
    private var battery: List<DiagnosticGroup>? = null
    private var charging: List<DiagnosticGroup>? = null
    private var raw: List<DiagnosticGroup>? = null

    // Category 0 yields no groups, 1 the battery groups, 2 the charging groups, 3 the raw groups.
    @Synchronized
    fun groups(
        snapshots: List<AdvancedBatterySnapshot?>,
        format: DiagnosticsFormat,
        category: Int,
    ): List<DiagnosticGroup> {
        // A category outside 0..3 throws IllegalArgumentException.
        require(category in 0 until 4)
        if (category == 0) return emptyList()
        if (this.snapshots != snapshots) {
            // Keeps a copy, so later changes to the caller's list cannot match a stale key.
            this.snapshots = snapshots.toList()
            normalized = null
            battery = null
            charging = null
            raw = null
        }
        // Returns before the format check, so a format change never discards raw groups.
        if (category == 3) return raw ?: mergedRawDiagnosticGroups(snapshots).also { raw = it }
        if (this.format != format) {
            this.format = format
            normalized = null
            battery = null
            charging = null
        }
        val cachedNormalized = normalized ?: mergedDiagnosticGroups(
            snapshots,
            format.multiplier,
            format.fahrenheit,
            format.locale,
        ).also { normalized = it }
        // With five normalized groups, battery gets groups 0 and 1, and charging gets groups 2
        // through 4.
        return if (category == 1) {
            battery ?: (cachedNormalized.take(2) +
                deviceDiagnosticGroups(snapshots, false, format.locale))
                .also { battery = it }
        } else {
            charging ?: (cachedNormalized.drop(2) +
                deviceDiagnosticGroups(snapshots, true, format.locale))
                .also { charging = it }
        }
    }
}
