/*
 * Turns one battery sample and its resolved targets into a flat alarm snapshot. The secondary
 * constructor does the filtering, and the primary one only stores the fields.
 */
package codes.swistak.batterymonitor.monitoring

import codes.swistak.batterymonitor.monitoring.charginglimit.ChargingLimitReading
import codes.swistak.batterymonitor.monitoring.charginglimit.TargetSource

/**
 * Per-sample target-alarm state built from a [BatteryInfo] and the resolved prediction targets.
 *
 * The charging target is dropped while a non-custom target still waits for the automatic
 * limit to be read, and the automatic limit reading is dropped when the charging target
 * is custom.
 */
internal data class TargetAlarmUpdate(
    val percent: Int,
    val plugged: Int,
    val chargingTarget: Int?,
    val dischargingTarget: Int,
    val automaticLimit: ChargingLimitReading?
) {
    /**
     * For example, with state null, pendingRead set and a non-CUSTOM source, chargingTarget
     * becomes null but automaticLimit is kept. Once state is non-null, the charging percent passes
     * through. A CUSTOM source always keeps its percent and sets automaticLimit to null.
     */
    constructor(
        info: BatteryInfo,
        targets: ResolvedPredictionTargets,
        automaticLimitReading: ChargingLimitReading
    ) : this(
        percent = info.percent,
        plugged = info.plugged,
        chargingTarget = if (
            automaticLimitReading.state == null &&
            automaticLimitReading.pendingRead != null &&
            targets.charging.source != TargetSource.CUSTOM
        ) null
        else targets.charging.percent,
        dischargingTarget = targets.discharging.percent,
        automaticLimit = if (targets.charging.source == TargetSource.CUSTOM) null else automaticLimitReading
    )
}
