/*
 * Checks the widget update throttle and pins a few generated resource ids. An unchanged snapshot
 * published at 100,000 ms is refused 30 s later, yet force passes it at the same moment. A changed
 * snapshot passes at once and is then held again, and a time earlier than the last publish passes.
 */
package codes.swistak.batterymonitor.widgets

import codes.swistak.batterymonitor.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WidgetUpdatePolicyTest {
    private val snapshot = WidgetSnapshot(57, 2, 315, 4123, 1_250_000L, null, 80, 100, false, 0L)

    @Test
    fun unchangedSnapshotIsHeldForAMinuteButChangesPassAtOnce() {
        val policy = WidgetUpdatePolicy()
        assertTrue(policy.shouldPublish(snapshot, 100_000L, force = false))
        assertFalse(policy.shouldPublish(snapshot, 130_000L, force = false))
        assertTrue(policy.shouldPublish(snapshot, 130_000L, force = true))
        assertTrue(policy.shouldPublish(snapshot.copy(levelPercent = 58), 131_000L, force = false))
        // 59 s after the changed snapshot was published it is still held; at 191,000 ms, a full 60
        // s, it passes.
        assertFalse(policy.shouldPublish(snapshot.copy(levelPercent = 58), 190_000L, force = false))
        assertTrue(policy.shouldPublish(snapshot.copy(levelPercent = 58), 191_000L, force = false))
        // a clock that went backwards lets the snapshot through
        assertTrue(policy.shouldPublish(snapshot.copy(levelPercent = 58), 10_000L, force = false))
    }

    @Test
    fun generatedResourcesKeepTheFixedIds() {
        // Asserts the numeric ids in the built R class, so any shift in them fails here.
        assertEquals(0x7f0c001c, R.layout.battery_widget)
        assertEquals(0x7f0900eb, R.id.widget_root)
        assertEquals(0x7f03002e, R.array.vital_signs_content_values)
        assertEquals(0x7f110164, R.style.bi_main_theme)
    }
}
