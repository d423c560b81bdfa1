package codes.swistak.batterymonitor.diagnostics

import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.advancedstats.AdvancedBatterySnapshot
import codes.swistak.batterymonitor.advancedstats.AdvancedBatteryStatsCollector
import codes.swistak.batterymonitor.advancedstats.AdvancedBatteryStatsCollector.CollectedSource
import codes.swistak.batterymonitor.advancedstats.AdvancedBatteryStatsCollector.Reading
import codes.swistak.batterymonitor.advancedstats.BatterySupply
import codes.swistak.batterymonitor.monitoring.BatteryMeasurementTime
import codes.swistak.batterymonitor.ui.diagnostics.DiagnosticsFormat
import codes.swistak.batterymonitor.ui.diagnostics.DiagnosticsProjectionCache
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticsProjectionTest {
    private fun snapshot(access: String, at: Long, vararg fields: Pair<String, String>, failed: Boolean = false, supplies: List<BatterySupply> = emptyList()) =
        AdvancedBatteryStatsCollector.projectCollectedFields(
            access, 0, BatteryMeasurementTime(at, at),
            listOf(CollectedSource("src-$access", BatteryMeasurementTime(at, at), if (failed) null else fields.associate { (k, v) -> k to Reading(v, k) }, fields.toMap())),
            supplies, includeRaw = true,
        )

    private val format = DiagnosticsFormat(multiplier = -1, fahrenheit = true, locale = Locale.US)

    @Test
    fun groupsTakeTheFirstSnapshotsValueAndSliceIntoBatteryChargingAndRaw() {
        val basic = snapshot(AdvancedBatterySnapshot.ACCESS_APP, 1_000, AdvancedBatterySnapshot.TEMPERATURE to "300", AdvancedBatterySnapshot.CURRENT_NOW to "-450000")
        val root = snapshot(
            AdvancedBatterySnapshot.ACCESS_ROOT, 2_000,
            AdvancedBatterySnapshot.TEMPERATURE to "310", AdvancedBatterySnapshot.CYCLE_COUNT to "412",
            supplies = listOf(BatterySupply("battery", "Battery", mapOf("CAPACITY" to "80")), BatterySupply("usb", "USB", mapOf("ONLINE" to "1"))),
        )
        val cache = DiagnosticsProjectionCache()
        val snapshots = listOf(basic, root, null)

        val battery = cache.groups(snapshots, format, 1)
        assertEquals(listOf(R.string.diag_overview, R.string.diag_section_capacity, R.string.diag_section_sysfs), battery.map { it.title })
        val temperature = battery[0].rows.single()
        assertEquals("86.0" to "°F", temperature.value to temperature.unit) // 30.0 °C from the first snapshot
        assertEquals("src-app / temperature" to "App", temperature.source to temperature.accessMethod)
        assertEquals("Root", battery[1].rows.single { it.rawKey == AdvancedBatterySnapshot.CYCLE_COUNT }.accessMethod)
        assertEquals(listOf("battery / capacity"), battery[2].rows.map { it.rawKey })

        val charging = cache.groups(snapshots, format, 2)
        assertEquals(R.string.diag_section_current, charging[1].title)
        assertEquals("450", charging[1].rows.single().value) // the multiplier flips the sign
        assertEquals(listOf("usb / online"), charging.last().rows.map { it.rawKey })

        val raw = cache.groups(snapshots, format, 3)
        assertEquals(4, raw.single().rows.size) // both snapshots' items, each key once
        assertSame(raw, cache.groups(snapshots, format.copy(fahrenheit = false), 3)) // a format change keeps raw groups
        assertTrue(cache.groups(snapshots, format, 0).isEmpty())
    }

    @Test
    fun aFailedSourceIsMarkedOnItsRawRows() {
        val failed = snapshot(AdvancedBatterySnapshot.ACCESS_ROOT, 5_000, failed = true)
        assertTrue(failed.checkFor(AdvancedBatterySnapshot.LEVEL) == null && !failed.hasStats())
        val withRaw = snapshot(AdvancedBatterySnapshot.ACCESS_ROOT, 5_000, "level" to "x")
        val row = DiagnosticsProjectionCache().groups(listOf(withRaw), format, 3).single().rows.single()
        assertEquals("src-root" to "level", row.source to row.rawKey)
    }
}
