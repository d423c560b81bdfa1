/*
 * A time range of the log in epoch milliseconds: start is inclusive and end exclusive, except for
 * an end of Long.MAX_VALUE, which is inclusive so the newest possible time still belongs to it.
 */
package codes.swistak.batterymonitor.logs

import java.time.LocalDate
import java.time.ZoneId

data class HistoryRangeState(val start: Long, val end: Long) {
    init {
        require(start < end) { "History range must end after it starts" }
    }

    /** The comparison the end takes in SQL, "time < end" or, for an open end, "time <= end". */
    val endOperator: String get() = if (end == Long.MAX_VALUE) "<=" else "<"

    /** The last time an export of this range includes. */
    val exportThrough: Long get() = if (end == Long.MAX_VALUE) end else end - 1

    operator fun contains(time: Long): Boolean =
        time >= start && (time < end || end == Long.MAX_VALUE)

    companion object {
        // For example, 24 hours at now 100 000 000 give 13 600 000 through 100 000 000 included.
        fun lastHours(hours: Int, now: Long = System.currentTimeMillis()): HistoryRangeState =
            HistoryRangeState(now - hours * 3_600_000L, historyExclusiveEnd(now))

        /**
         * Covers whole calendar days in the zone, both dates included. Throws when the end date is
         * before the start date.
         */
        fun days(startDate: LocalDate, endDate: LocalDate, zone: ZoneId): HistoryRangeState {
            require(!endDate.isBefore(startDate)) { "The end date is before the start date" }
            return HistoryRangeState(
                startDate.atStartOfDay(zone).toInstant().toEpochMilli(),
                endDate.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(),
            )
        }
    }
}
