/*
 * Exercises AdvancedBatteryStatsCollector against a fake shell, DiagnosticsProjectionCache's tab
 * groups, and RootShellProtocol against a real sh process. The Shell fake records every command.
 * It answers `dumpsys battery` with a swappable dump, a "for f in" loop with the battery uevent
 * alone, and any other command with a USB charger plus the battery. The clock field feeds the time
 * lambda, so moving it between collects gives later reads different timestamps. The tests check
 * values with their source labels, what a failed source keeps, the monitoring read's retry window
 * and how snapshots project into groups.
 */
package codes.swistak.batterymonitor.diagnostics

import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.advancedstats.AdvancedBatterySnapshot
import codes.swistak.batterymonitor.advancedstats.AdvancedBatterySnapshot.Companion as Keys
import codes.swistak.batterymonitor.advancedstats.AdvancedBatteryStatsCollector
import codes.swistak.batterymonitor.advancedstats.MonitoringBatteryCapabilities
import codes.swistak.batterymonitor.common.CommandExecutor
import codes.swistak.batterymonitor.common.RootShellProtocol
import codes.swistak.batterymonitor.monitoring.BatteryMeasurementTime
import codes.swistak.batterymonitor.ui.diagnostics.DiagnosticsFormat
import codes.swistak.batterymonitor.ui.diagnostics.DiagnosticsProjectionCache
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The collector's parsing and source rules, the monitoring read's retry window, and the projection. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsRulesTest {
    /**
     * The battery node: capacity 84, voltage in microvolts, a CURRENT_NOW of Int.MIN_VALUE and an
     * average current of -812000.
     */
    private val battery = """
        POWER_SUPPLY_TYPE=Battery
        POWER_SUPPLY_STATUS=Not charging
        POWER_SUPPLY_CAPACITY=84
        POWER_SUPPLY_VOLTAGE_NOW=4011000
        POWER_SUPPLY_CURRENT_NOW=-2147483648
        POWER_SUPPLY_CURRENT_AVG=-812000
        POWER_SUPPLY_CHARGE_FULL_DESIGN=4500000
    """.trimIndent()

    /** A device's shell: `dumpsys battery` prints [dump] (null: fails), the nodes a USB charger and a battery. */
    private inner class Shell(var dump: String?) : CommandExecutor {
        // Every command run, in order; the retry test counts it and searches it.
        val commands = mutableListOf<String>()
        override fun run(command: String): String? = runRaw(command)
        override fun runRaw(command: String): String? {
            commands += command
            return when {
                // A null dump makes dumpsys fail for the collector, which the second read of the
                // first test and the whole retry test rely on.
                command == AdvancedBatteryStatsCollector.DumpsysBattery -> dump
                command.startsWith("for f in") -> "== /sys/class/power_supply/battery/uevent\n$battery"
                else -> "== /sys/class/power_supply/usb\nPOWER_SUPPLY_TYPE=USB\nPOWER_SUPPLY_ONLINE=1\n== /sys/class/power_supply/battery\n$battery"
            }
        }
    }

    private var clock = 1_000L
    /**
     * The lambda reads the var on each call, so both times follow the current clock.
     */
    private val time = { BatteryMeasurementTime(clock, clock) }

    @Test
    fun eachFieldComesFromTheFirstSourceInBatteryManagerUnitsAndAFailedSourceKeepsItsValues() {
        val dump = "Current Battery Service state:\n  AC powered: false\n  USB powered: true\n  status: 2\n" +
            "  level: 170\n  scale: 200\n  voltage: 4012\n  temperature: 301\n  technology: Li-ion"
        val shell = Shell(dump)
        val first = AdvancedBatteryStatsCollector.collect(shell, Keys.ACCESS_ROOT, 0, null, true, time)
        // The level comes from the dump scaled to percent: 170 of 200 gives 85, not the node's 84.
        assertEquals("85" to "dumpsys battery / level", first.fields[Keys.LEVEL] to first.fieldSources[Keys.LEVEL])
        // "USB powered: true" gives plugged 2, BatteryManager's USB value; status and millivolts
        // pass through from the dump.
        assertEquals(listOf("2", "2", "4012"), listOf(Keys.PLUGGED, Keys.STATUS, Keys.VOLTAGE).map(first.fields::get))
        assertNull(first.fields[Keys.CURRENT_NOW]) // the kernel's "unsupported" marker
        assertEquals("-812000", first.fields[Keys.CURRENT_AVERAGE])
        assertEquals("/sys/class/power_supply/battery/uevent / CHARGE_FULL_DESIGN", first.fieldSources[Keys.CHARGE_FULL_DESIGN])
        assertEquals(listOf("battery", "usb"), first.supplies.map { it.name })
        // The snapshot must survive a Bundle round trip unchanged.
        assertEquals(first, AdvancedBatterySnapshot.fromBundle(first.toBundle())) // as the Shizuku service hands it over

        // A later clock lets the kept temperature below show its older 1_000 timestamp.
        clock = 2_000L
        shell.dump = null
        // retainFrom fills fields that the new read lacks with the first snapshot's values and
        // times.
        val second = AdvancedBatteryStatsCollector.collect(shell, Keys.ACCESS_ROOT, 0, null, true, time).retainFrom(first)
        // The kernel nodes now give level, status (text), voltage (microvolts) and the online charger.
        assertEquals(listOf("84", "4", "4011", "2"), listOf(Keys.LEVEL, Keys.STATUS, Keys.VOLTAGE, Keys.PLUGGED).map(second.fields::get))
        // The dump-only temperature stays, marked as kept from the failed source's last read.
        assertEquals("301" to 1_000L, second.fields[Keys.TEMPERATURE] to second.fieldTimes[Keys.TEMPERATURE]?.wallMillis)
        assertTrue(second.checkFor(Keys.TEMPERATURE)!!.let { it.failed && it.retained })
    }

    @Test
    fun theMonitoringReadSkipsAFailedDumpAndReusesTheNodesWithinTheRetryWindow() {
        val shell = Shell(dump = null)
        var now = 0L
        // The capabilities take their time from now, so setting it moves the test through the
        // retry window.
        val capabilities = MonitoringBatteryCapabilities { now }
        assertEquals("84", AdvancedBatteryStatsCollector.collectMonitoring(shell, null, time, capabilities).fields[Keys.LEVEL])
        shell.commands.clear()
        // 59_999 ms after the failure is still inside the window, so the dump is skipped.
        now = 59_999L
        AdvancedBatteryStatsCollector.collectMonitoring(shell, null, time, capabilities)
        assertEquals(1, shell.commands.size) // only the battery node is read again
        // At exactly 60_000 ms the window is over and dumpsys runs again.
        now = 60_000L
        AdvancedBatteryStatsCollector.collectMonitoring(shell, null, time, capabilities)
        assertTrue(AdvancedBatteryStatsCollector.DumpsysBattery in shell.commands) // retried after the window
    }

    @Test
    fun groupsShowTheFirstSnapshotsValueAndSliceIntoBatteryChargingAndRaw() {
        // The two snapshots differ in temperature and access mode, which shows whose value the
        // groups take.
        val basic = AdvancedBatteryStatsCollector.collect(Shell("temperature: 300"), Keys.ACCESS_APP, 0, null, true, time)
        val root = AdvancedBatteryStatsCollector.collect(Shell("temperature: 310"), Keys.ACCESS_ROOT, 0, null, true, time)
        val cache = DiagnosticsProjectionCache()
        // A null entry in the list must not break the grouping.
        val snapshots = listOf(basic, root, null)
        // A multiplier of -1 flips the sign of current readings; temperatures are shown in
        // Fahrenheit with US formatting.
        val format = DiagnosticsFormat(multiplier = -1, fahrenheit = true, locale = Locale.US)

        // Tab 1 gives the battery groups, 2 the charging groups, 3 the raw groups, and 0 gives
        // none.
        val batteryTab = cache.groups(snapshots, format, 1)
        assertEquals(listOf(R.string.diag_overview, R.string.diag_section_capacity, R.string.diag_section_sysfs), batteryTab.map { it.title })
        val temperature = batteryTab[0].rows.single { it.rawKey == Keys.TEMPERATURE }
        // 300 tenths of a degree is 30.0 °C, which is 30 × 9/5 + 32 = 86.0 °F.
        assertEquals(listOf("86.0", "°F", "dumpsys battery / temperature", "App"), // 30.0 °C of the first snapshot
            listOf(temperature.value, temperature.unit, temperature.source, temperature.accessMethod))
        val chargingTab = cache.groups(snapshots, format, 2)
        assertEquals("812", chargingTab[1].rows.single().value) // -812000 µA with the multiplier -1
        assertEquals(listOf("usb / online", "usb / type"), chargingTab.last().rows.map { it.rawKey })

        val raw = cache.groups(snapshots, format, 3)
        assertEquals("300", raw.flatMap { it.rows }.single { it.rawKey == "temperature" }.value) // each item once, the first's
        // Raw rows do not depend on the format, so the cache hands back the very same list.
        assertSame(raw, cache.groups(snapshots, format.copy(fahrenheit = false), 3)) // a format change keeps raw groups
        assertTrue(cache.groups(snapshots, format, 0).isEmpty())
    }

    /** A command that outlives the root shell's ten-second timer ends with the kill status instead of holding the shell. */
    @Test(timeout = 30_000)
    fun aCommandPastItsTimerIsKilledAndItsEndMarkerStillFollows() {
        // A real sh process; error output is merged into stdout so the frame reader sees
        // everything.
        val shell = ProcessBuilder("sh").redirectErrorStream(true).start()
        try {
            shell.outputStream.write(RootShellProtocol.command("sleep 30", "timer").toByteArray())
            shell.outputStream.flush()
            // 137 is the shell's status for a process ended by SIGKILL (128 + 9); the end marker
            // still arrives, so readFrame returns instead of waiting out the 30 s sleep.
            assertEquals(137, RootShellProtocol.readFrame(shell.inputStream.buffered(), RootShellProtocol.endMarker("timer")).exitCode)
        } finally {
            // The shell is destroyed even if the frame never arrived.
            shell.destroyForcibly()
        }
    }
}
