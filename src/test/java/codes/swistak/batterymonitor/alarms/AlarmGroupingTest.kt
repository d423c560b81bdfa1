/*
 * Tests for the pure alarm rules that need no Android runtime. projectAlarms groups stored
 * AlarmRule rows into logical alarms per type and keeps unusable rows apart. thresholdCollision
 * and requireAlarmMembers check a new threshold or a set of members against what is stored. The
 * temperature helpers convert between stored thresholds and the degrees typed in either unit. All
 * of them take the same six-row fixture or plain values, so each assertion can be traced by hand.
 */
package codes.swistak.batterymonitor.alarms

import codes.swistak.batterymonitor.ui.alarms.AlarmDraft
import codes.swistak.batterymonitor.ui.alarms.alarmThresholdBounds
import codes.swistak.batterymonitor.ui.alarms.alarmThresholdInput
import codes.swistak.batterymonitor.ui.alarms.parseAlarmThreshold
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class AlarmGroupingTest {
    /**
     * Rows are id, enabled, type and threshold text. Rows 1 and 2 differ only in leading zeros and
     * enabled state. The assertions below expect rows 4 and 6 to be set aside as invalid.
     */
    private val rules = listOf(
        AlarmRule(1, true, "charge_drops", "20"),
        AlarmRule(2, false, "charge_drops", "020"),
        AlarmRule(3, true, "charge_drops", "50"),
        AlarmRule(4, true, "temp_rises", "1200"),
        AlarmRule(5, false, "fully_charged", "x"),
        AlarmRule(6, true, "gone", "1"),
    )

    @Test
    fun rulesAreGroupedIntoLogicalAlarmsPerType() {
        val projection = projectAlarms(rules)
        // Every type in ALARM_TYPES appears, in that order, even one with no usable rows.
        assertEquals(ALARM_TYPES.map { it.type }, projection.types.map { it.definition.type })
        val drops = projection.types.single { it.definition.type == "charge_drops" }.alarms
        // "20" and "020" are one alarm, listed from the highest threshold down
        assertEquals(listOf(listOf(3), listOf(1, 2)), drops.map { it.memberIds })
        // A logical alarm takes its first member's id, so the merged 20 % alarm is id 1.
        assertEquals(listOf(3, 1), drops.map { it.id })
        // a type without bounds ignores its threshold text
        assertEquals(listOf(5), projection.types.single { it.definition.type == "fully_charged" }.alarms.single().memberIds)
        // Rows 4 and 6 are enabled, but being invalid they do not count towards the 2 below.
        assertEquals(listOf(4, 6), projection.invalid.map { it.id })
        assertEquals(2, projection.enabledCount)
    }

    @Test
    fun collisionsAndConflictsFollowTheStoredRules() {
        assertEquals(listOf(1, 2), thresholdCollision(rules, "charge_drops", "20", emptyList())?.memberIds)
        // Excluding ids 1 and 2, the alarm being edited, lets it keep its own threshold.
        assertNull(thresholdCollision(rules, "charge_drops", "20", listOf(1, 2)))
        assertNull(thresholdCollision(rules, "charge_rises", "20", emptyList()))
        requireAlarmMembers(rules, listOf(rules[0], rules[1]))
        assertThrows(AlarmConflictException::class.java) { requireAlarmMembers(rules, listOf(rules[0])) }
        assertThrows(AlarmConflictException::class.java) { requireAlarmMembers(rules, listOf(rules[0].copy(enabled = false), rules[1])) }
    }

    @Test
    fun temperatureThresholdsAreEditedInTheChosenUnit() {
        // -50..100 °C are -58..212 °F.
        assertEquals(-58..212, alarmThresholdBounds("temp_rises", true))
        assertEquals(-50..100, alarmThresholdBounds("temp_rises", false))
        // Stored "375" is 37.5 °C, and 37.5 × 9/5 + 32 = 99.5 °F, written with the locale's
        // decimal separator.
        assertEquals("99.5", alarmThresholdInput(AlarmDraft(type = "temp_rises", threshold = "375"), true, Locale.US))
        assertEquals("37,5", alarmThresholdInput(AlarmDraft(type = "temp_rises", threshold = "375"), false, Locale.GERMANY))
        assertEquals(375, parseAlarmThreshold("temp_rises", "99.5", true, Locale.US))
        assertEquals(-55, parseAlarmThreshold("temp_drops", "-5,5", false, Locale.GERMANY))
        // Charge types take whole percents only, so a fraction gives null.
        assertNull(parseAlarmThreshold("charge_rises", "80.5", false, Locale.US))
    }
}
