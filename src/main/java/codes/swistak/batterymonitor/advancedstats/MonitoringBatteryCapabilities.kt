/*
 * Caches which battery sources work, so callers skip ones that failed recently. Every failure and
 * the discovered topology expire after a 60-second window. A cached topology is also dropped when
 * a path that was once readable goes missing. pathsToRead and mayTryCommand filter out recent
 * failures, recordPaths and recordCommand feed results back, and invalidate forgets everything.
 */
package codes.swistak.batterymonitor.advancedstats

import codes.swistak.batterymonitor.monitoring.BatteryMeasurementTime

internal class MonitoringBatteryCapabilities(private val clock: () -> Long) {
    private var topology: Topology? = null
    private var discoveredAtMillis: Long? = null
    private val readablePaths = mutableSetOf<String>()
    private val missingPaths = mutableMapOf<String, Long>()
    private val workingCommands = mutableSetOf<String>()
    private val missingCommands = mutableMapOf<String, Long>()

    data class Topology(
        val supplies: List<BatterySupply>,
        val metadata: Map<String, String>,
        val sourceReadTimes: Map<String, BatteryMeasurementTime?>,
    )

    fun topology(): Topology? = topology?.takeIf { withinRetry(discoveredAtMillis) }

    fun rememberTopology(value: Topology) {
        topology = value
        discoveredAtMillis = clock()
        readablePaths.clear()
        missingPaths.clear()
    }

    fun pathsToRead(keys: List<String>): List<String> = keys.filter { key ->
        !withinRetry(missingPaths[key])
    }

    fun recordPaths(keys: List<String>, values: Map<String, String>) {
        val now = clock()
        for (key in keys) {
            if (key in values) {
                readablePaths += key
                missingPaths.remove(key)
            } else {
                // A path that was readable before and is now missing marks the cached topology as
                // stale, so it is dropped.
                if (readablePaths.remove(key)) {
                    topology = null
                    discoveredAtMillis = null
                }
                missingPaths[key] = now
            }
        }
    }

    fun mayTryCommand(command: String): Boolean = !withinRetry(missingCommands[command])

    fun recordCommand(command: String, succeeded: Boolean) {
        if (succeeded) {
            workingCommands += command
            missingCommands.remove(command)
        } else {
            // Losing a command that used to work clears every other command's failure record, so
            // all of them are tried again at once.
            if (workingCommands.remove(command)) missingCommands.clear()
            missingCommands[command] = clock()
        }
    }

    fun invalidate() {
        topology = null
        discoveredAtMillis = null
        readablePaths.clear()
        missingPaths.clear()
        workingCommands.clear()
        missingCommands.clear()
    }

    fun withinRetry(timestampMillis: Long?): Boolean =
        timestampMillis?.let { clock() - it in 0 until CAPABILITY_RETRY_INTERVAL_MILLIS } == true

    private companion object {
        const val CAPABILITY_RETRY_INTERVAL_MILLIS: Long = 60_000L
    }
}
