/*
 * A stored log row: its database id and the reading it holds.
 */
package codes.swistak.batterymonitor.logs

data class HistoryRecord(val id: Long, val record: LogRecord) {
    val key: HistoryKey get() = HistoryKey(record.time, id)
}
