/*
 * Checks the arithmetic of HistoryRangeState and the queries that historyQuery builds against a
 * real LogDatabase. It covers whole-day ranges in a fixed zone, the last-hours window, an
 * open-ended range, and coordinate widening. It then covers status filters, revealed rows, paging
 * anchors in both directions, the retained range, event durations and chart events.
 */
package codes.swistak.batterymonitor.logs

import android.app.Application
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HistoryRangeTest {
    @Test
    fun rangesCoverWholeDaysAndKeepTheirEndRule() {
        // A fixed zone with a daylight-saving change keeps the result independent of the machine's
        // zone.
        val zone = ZoneId.of("Europe/Warsaw")
        // The day clocks go forward has 23 hours; both dates are included.
        val day = HistoryRangeState.days(LocalDate.of(2024, 3, 31), LocalDate.of(2024, 3, 31), zone)
        // The spring-forward day spans 23 hours rather than 24.
        assertEquals(23 * 3_600_000L, day.end - day.start)
        assertThrows(IllegalArgumentException::class.java) {
            HistoryRangeState.days(LocalDate.of(2024, 4, 2), LocalDate.of(2024, 4, 1), zone)
        }
        // lastHours(1, 1_000_000) ends one millisecond past now at 1_000_001 and starts 3_600_000
        // earlier, at −2_600_000.
        assertEquals(HistoryRangeState(-2_600_000L, 1_000_001L), HistoryRangeState.lastHours(1, 1_000_000L))
        val open = HistoryRangeState(0L, Long.MAX_VALUE)
        // An end of Long.MAX_VALUE is compared with "<=" and exported through Long.MAX_VALUE.
        assertEquals("<=" to Long.MAX_VALUE, open.endOperator to open.exportThrough)
        // For the inner range 500..600 within 0..1_000, the result is 500 wide and centred on 550.
        assertEquals(HistoryRangeState(300L, 800L), detailedHistoryCoordinateRange(HistoryRangeState(0L, 1_000L), HistoryRangeState(500L, 600L)))
    }

    @Test
    fun queriesSelectTheRangeTheEventsAndThePages() {
        val database = LogDatabase(RuntimeEnvironment.getApplication())
        // Charging started, still charging, disconnected, a boot, and a row at the range end.
        database.addLogs(listOf(12, 112, 10, -1, 11).mapIndexed { index, status ->
            LogRecord(status, 50, (index + 1) * 1_000L, 250, 4_000)
        }.asSequence())
        val range = HistoryRangeState(1_000L, 5_000L)
        fun times(query: HistoryQuery) = database.readHistory(query) { rows -> rows.map { it.record.time }.toList() }

        // The row at 5_000 equals the range end and is left out.
        assertEquals(listOf(1_000L, 2_000L, 3_000L, 4_000L), times(historyQuery(range)))
        // Only the rows at 1_000 (charging started) and 4_000 (the boot) match the CHARGING and
        // SYSTEM filters.
        assertEquals(listOf(1_000L, 4_000L), times(historyQuery(range, setOf(HistoryFilter.CHARGING, HistoryFilter.SYSTEM))))
        // revealedId = 2 brings in the 2_000 row, which the DISCHARGING filter alone would skip.
        assertEquals(listOf(2_000L, 3_000L), times(historyQuery(range, setOf(HistoryFilter.DISCHARGING), revealedId = 2L)))
        // Paging after the key (2_000, id 2) skips the anchor and returns the next two rows in
        // ascending order.
        assertEquals(listOf(3_000L, 4_000L), times(historyQuery(range, anchor = HistoryKey(2_000L, 2L), resultLimit = 2)))
        assertEquals(
            listOf(2_000L, 1_000L),
            times(historyQuery(range, ascending = false, anchor = HistoryKey(2_000L, 2L), includeAnchor = true)),
        )
        // The retained range ends one millisecond past the newest row, 5_000 + 1.
        assertEquals(HistoryRangeState(1_000L, 5_001L), database.retainedHistoryRange())
        // The disconnection is measured from the start of charging.
        val disconnected = database.readHistory(historyQuery(range, setOf(HistoryFilter.DISCHARGING))) { it.first() }
        // The disconnection at 3_000 minus the charging start at 1_000 gives 2_000.
        assertEquals(2_000L, database.historyDuration(disconnected))

        // A gap of 1_500 ms is larger than the 1_000 ms spacing of the rows. The count is the 4
        // rows inside the range.
        val chart = database.readHistory(historyQuery(range)) { historyChart(range, it, gapMillis = 1_500L) }
        assertEquals(listOf(2, 0, -1), chart.events.map { it.code })
        assertEquals(4L, chart.count)
        database.close()
    }
}
