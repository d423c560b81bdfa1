/*
 * Bundles the resolved charging and discharging targets into one value.
 */
package codes.swistak.batterymonitor.monitoring

import codes.swistak.batterymonitor.monitoring.charginglimit.ResolvedTarget

data class ResolvedPredictionTargets(
    val charging: ResolvedTarget,
    val discharging: ResolvedTarget
)
