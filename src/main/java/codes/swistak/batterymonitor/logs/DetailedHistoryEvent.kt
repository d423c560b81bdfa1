/*
 * Pairs an event code with its count and last time under a HistoryKey.
 */
package codes.swistak.batterymonitor.logs

internal data class DetailedHistoryEvent(val key: HistoryKey, val last: Long, val count: Long, val code: Int)
