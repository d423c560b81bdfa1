package codes.swistak.batterymonitor.ui.diagnostics

import codes.swistak.batterymonitor.advancedstats.AdvancedBatterySnapshot

/**
 * Derives the presentation groups for one diagnostics tab from the supplied cache.
 *
 * @param projectionCache Cache that computes the groups projection.
 * @param snapshots Snapshots the groups are derived from.
 * @param display Formatting policy consumed by the projection.
 * @param tab Tab index selecting the row source.
 * @return Groups for the selected tab.
 */
internal fun diagnosticGroups(
    projectionCache: DiagnosticsProjectionCache,
    snapshots: List<AdvancedBatterySnapshot?>,
    display: DiagnosticsFormat,
    tab: Int,
): List<DiagnosticGroup> = projectionCache.groups(
    snapshots = snapshots,
    format = display,
    category = tab,
)
