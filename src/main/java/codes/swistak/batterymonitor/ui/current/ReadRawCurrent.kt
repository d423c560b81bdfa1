/*
 * Takes one current sample for a CurrentDemand through BatteryCurrent.readVisibleCurrent and
 * records in the caller's flag whether the privileged reader was used, so the caller can later
 * wait for that reader to go idle.
 */
package codes.swistak.batterymonitor.ui.current

import codes.swistak.batterymonitor.monitoring.BatteryCurrent
import codes.swistak.batterymonitor.monitoring.BatteryCurrentReading
import codes.swistak.batterymonitor.monitoring.PrivilegedBatteryReader
import codes.swistak.batterymonitor.monitoring.presentation.CurrentDemand
import kotlin.jvm.internal.Ref

/**
 * Reads one current sample. [usedPrivileged] is set when the privileged
 * reader was actually asked for a value.
 */
internal suspend fun readRawCurrent(
    demand: CurrentDemand,
    usedPrivileged: Ref.BooleanRef,
): BatteryCurrentReading? {
    // The flag is set inside the privilegedRead lambda, before the read, so it is true only if
    // readVisibleCurrent calls the lambda, and stays true even if that read throws.
    return BatteryCurrent.readVisibleCurrent(
        demand.preferAverage,
        privilegedRead = {
            usedPrivileged.element = true
            PrivilegedBatteryReader.shared.read()
        },
    )
}
