/*
 * The status text of a logged record: the boot text for a boot entry, the measurement text for a
 * periodic sample, and otherwise the battery state (the repeated form for a status that did not
 * change), followed by the plug type after " · " when one is known.
 */
package codes.swistak.batterymonitor.ui.history

import codes.swistak.batterymonitor.logs.LogDatabase
import codes.swistak.batterymonitor.logs.LogRecord

internal fun historyRouteStatus(
    boot: String,
    measurement: String,
    oldStatuses: Array<String>,
    statuses: Array<String>,
    plugged: Array<String>,
    unknown: String,
    record: LogRecord,
): String {
    if (record.status == -1) return boot
    if (record.status < 0) return unknown
    val (batteryState, plugType, statusAge) = LogDatabase.decodeStatus(record.status)
    val status = when (statusAge) {
        0 -> statuses.getOrNull(batteryState)
        1 -> oldStatuses.getOrNull(batteryState)
        else -> measurement
    } ?: unknown
    // Plug names are stored as " (AC)" and the like.
    val plug = plugged.getOrNull(plugType)?.trim(' ', '(', ')')?.takeIf { plugType > 0 && it.isNotEmpty() }
    return listOfNotNull(status, plug).joinToString(" · ")
}
