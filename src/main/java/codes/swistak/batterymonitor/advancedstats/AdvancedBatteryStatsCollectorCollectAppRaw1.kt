/*
 * Wraps a PrivilegedShellExecutor as a CommandExecutor whose commands honour the cancelled
 * callback. Both run and runRaw pass that callback to
 * AdvancedBatteryStatsCollector.collectAppRaw$active before starting the shell. A failing check
 * returns null without running anything. Null shell output passes through as null.
 */
package codes.swistak.batterymonitor.advancedstats

import codes.swistak.batterymonitor.common.CommandExecutor
import codes.swistak.batterymonitor.common.PrivilegedShellExecutor

internal class AdvancedBatteryStatsCollectorCollectAppRaw1(
    private val shell: PrivilegedShellExecutor,
    private val cancelled: () -> Boolean,
) : CommandExecutor {

    override fun isValid(): Boolean = super.isValid()

    override fun run(command: String): String? {
        if (!AdvancedBatteryStatsCollector.`collectAppRaw$active`(cancelled)) return null
        val output = shell.run(command) ?: return null
        // The check repeats after the command returns, so output from a command that finished
        // after cancellation is discarded as null.
        return output.takeIf { AdvancedBatteryStatsCollector.`collectAppRaw$active`(cancelled) }
    }

    override fun runRaw(command: String): String? {
        if (!AdvancedBatteryStatsCollector.`collectAppRaw$active`(cancelled)) return null
        val output = shell.runRaw(command) ?: return null
        return output.takeIf { AdvancedBatteryStatsCollector.`collectAppRaw$active`(cancelled) }
    }
}
