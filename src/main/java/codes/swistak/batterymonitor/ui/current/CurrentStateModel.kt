/*
 * What the current section shows of one monitoring state, as currentStateModel builds it: the
 * snapshot, its condition, the prediction shown (configured or full range) with its target, and
 * the other target the full-range switch would show.
 */
package codes.swistak.batterymonitor.ui.current

import codes.swistak.batterymonitor.monitoring.presentation.MonitoringSnapshot
import codes.swistak.batterymonitor.monitoring.presentation.PredictionSnapshot

data class CurrentStateModel(
    val snapshot: MonitoringSnapshot?,
    val condition: CurrentCondition,
    val prediction: PredictionSnapshot?,
    /** Whether the prediction can switch between the configured target and the full range. */
    val fullRangeAvailable: Boolean,
    val showingFullRange: Boolean,
    val notificationsDisabled: Boolean,
    val targetPercent: Int?,
    /** The target of the prediction not shown: the configured one while the full range is shown. */
    val alternativeTargetPercent: Int?,
)
