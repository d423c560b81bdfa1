package codes.swistak.batterymonitor.diagnostics

import android.os.BatteryManager
import codes.swistak.batterymonitor.advancedstats.AdvancedBatterySnapshot
import codes.swistak.batterymonitor.advancedstats.AdvancedBatteryStatsCollector
import codes.swistak.batterymonitor.advancedstats.MonitoringBatteryCapabilities
import codes.swistak.batterymonitor.common.CommandExecutor
import codes.swistak.batterymonitor.monitoring.BatteryMeasurementTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdvancedBatteryStatsCollectorTest {
    private val dumpsys = """
        Current Battery Service state:
          AC powered: false
          USB powered: true
          Wireless powered: false
          Max charging current: 500000
          status: 2
          health: 2
          present: true
          level: 170
          scale: 200
          voltage: 4012
          temperature: 301
          technology: Li-ion
    """.trimIndent()

    private val supplies = """
        == /sys/class/power_supply/usb
        POWER_SUPPLY_TYPE=USB
        POWER_SUPPLY_ONLINE=1
        == /sys/class/power_supply/battery
        POWER_SUPPLY_TYPE=Battery
        POWER_SUPPLY_STATUS=Not charging
        POWER_SUPPLY_CAPACITY=84
        POWER_SUPPLY_VOLTAGE_NOW=4011000
        POWER_SUPPLY_CURRENT_NOW=-2147483648
        POWER_SUPPLY_CURRENT_AVG=-812000
        POWER_SUPPLY_CHARGE_FULL_DESIGN=4500000
    """.trimIndent()

    /** Answers the collector's two commands; [failDumpsys] makes dumpsys give no output. */
    private class Shell(var failDumpsys: Boolean = false) : CommandExecutor {
        val commands = mutableListOf<String>()
        var dumpsysText = ""
        var suppliesText = ""
        override fun run(command: String): String? = runRaw(command)
        override fun runRaw(command: String): String? {
            commands += command
            return when {
                command == AdvancedBatteryStatsCollector.DumpsysBattery -> dumpsysText.takeUnless { failDumpsys }
                // a read of single files: the battery node's uevent
                command.startsWith("for f in") -> "== /sys/class/power_supply/battery/uevent\n" +
                    suppliesText.substringAfter("== /sys/class/power_supply/battery\n")
                command.contains("power_supply") -> suppliesText
                else -> null
            }
        }
    }

    private var clock = 1_000L
    private val time = { BatteryMeasurementTime(clock, clock) }

    @Test
    fun parsesTheBatteryDumpAndTheKernelNodesInBatteryManagerUnits() {
        val readings = AdvancedBatteryStatsCollector.parseDumpsysBattery(dumpsys).mapValues { it.value.value }
        assertEquals("85", readings[AdvancedBatterySnapshot.LEVEL]) // level scaled by 200
        assertEquals(BatteryManager.BATTERY_PLUGGED_USB.toString(), readings[AdvancedBatterySnapshot.PLUGGED])
        assertEquals("4012", readings[AdvancedBatterySnapshot.VOLTAGE])
        assertEquals("500000", readings[AdvancedBatterySnapshot.MAX_CHARGING_CURRENT])

        val nodes = AdvancedBatteryStatsCollector.parseSupplies(supplies)
        assertEquals(listOf("battery", "usb"), nodes.map { it.name }) // battery nodes first
        val battery = AdvancedBatteryStatsCollector.sysfsReadings(nodes.first().properties, { it != Int.MIN_VALUE.toLong() }, { true })
            .mapValues { it.value.value }
        assertEquals(BatteryManager.BATTERY_STATUS_NOT_CHARGING.toString(), battery[AdvancedBatterySnapshot.STATUS])
        assertEquals("4011", battery[AdvancedBatterySnapshot.VOLTAGE]) // microvolts to millivolts
        assertNull(battery[AdvancedBatterySnapshot.CURRENT_NOW]) // the "unsupported" marker
        assertEquals("-812000", battery[AdvancedBatterySnapshot.CURRENT_AVERAGE])
        assertEquals(BatteryManager.BATTERY_PLUGGED_USB, AdvancedBatteryStatsCollector.chargerPlugged(nodes))
    }

    @Test
    fun eachFieldComesFromTheFirstSourceAndAFailedSourceKeepsItsOldValues() {
        val shell = Shell().apply { dumpsysText = dumpsys; suppliesText = supplies }
        val first = AdvancedBatteryStatsCollector.collect(shell, AdvancedBatterySnapshot.ACCESS_ROOT, 0, null, true, time)
        assertEquals("85", first.fields[AdvancedBatterySnapshot.LEVEL])
        assertEquals("dumpsys battery / level", first.fieldSources[AdvancedBatterySnapshot.LEVEL])
        assertEquals("/sys/class/power_supply/battery/uevent / CHARGE_FULL_DESIGN", first.fieldSources[AdvancedBatterySnapshot.CHARGE_FULL_DESIGN])
        assertEquals("Li-ion", first.raw["dumpsys battery / technology"])
        assertTrue(AdvancedBatterySnapshot.fromBundle(first.toBundle()) == first)

        clock = 2_000L
        shell.failDumpsys = true
        val second = AdvancedBatteryStatsCollector.collect(shell, AdvancedBatterySnapshot.ACCESS_ROOT, 0, null, true, time)
        // Without the dump the kernel node's level shows; the dump-only temperature is kept as retained.
        assertEquals("84", second.fields[AdvancedBatterySnapshot.LEVEL])
        assertNull(second.fields[AdvancedBatterySnapshot.TEMPERATURE])
        val retained = second.retainFrom(first)
        assertEquals("301", retained.fields[AdvancedBatterySnapshot.TEMPERATURE])
        assertEquals(1_000L, retained.fieldTimes[AdvancedBatterySnapshot.TEMPERATURE]?.wallMillis)
        assertTrue(retained.checkFor(AdvancedBatterySnapshot.TEMPERATURE)!!.retained)
        assertFalse(retained.checkFor(AdvancedBatterySnapshot.LEVEL)!!.failed)
    }

    @Test
    fun monitoringSkipsAFailedDumpAndReusesTheTopologyWithinTheRetryWindow() {
        val shell = Shell(failDumpsys = true).apply { suppliesText = supplies }
        var now = 0L
        val capabilities = MonitoringBatteryCapabilities { now }
        val first = AdvancedBatteryStatsCollector.collectMonitoring(shell, null, time, capabilities)
        assertEquals("84", first.fields[AdvancedBatterySnapshot.LEVEL])
        shell.commands.clear()
        now = 59_999L
        AdvancedBatteryStatsCollector.collectMonitoring(shell, null, time, capabilities)
        assertEquals(1, shell.commands.size) // only the battery node is read again
        now = 60_000L
        shell.commands.clear()
        AdvancedBatteryStatsCollector.collectMonitoring(shell, null, time, capabilities)
        assertTrue(AdvancedBatteryStatsCollector.DumpsysBattery in shell.commands) // retried after the window
    }
}
