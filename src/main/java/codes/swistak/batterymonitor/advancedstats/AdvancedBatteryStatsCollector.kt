/*
 * Collects battery readings into AdvancedBatterySnapshot values from up to three kinds of source:
 * BatteryManager with the sticky battery broadcast (in the app's process), `dumpsys battery`, and
 * the uevent files of the kernel power-supply nodes (both through a CommandExecutor, so as the app,
 * as root or in the Shizuku user service). Sources are listed in priority order and each field
 * takes the first valid value; currents must pass BatteryCurrent.isValidMicroAmps. A source whose
 * command gives no output is recorded as a failed check. collectMonitoring is the light read of
 * the monitoring fallback: it skips sources that failed recently and reuses the discovered supply
 * topology through MonitoringBatteryCapabilities.
 */
package codes.swistak.batterymonitor.advancedstats

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Process
import codes.swistak.batterymonitor.advancedstats.AdvancedBatterySnapshot.Companion.ACCESS_APP
import codes.swistak.batterymonitor.advancedstats.AdvancedBatterySnapshot.Companion.ACCESS_ROOT
import codes.swistak.batterymonitor.advancedstats.AdvancedBatterySnapshot.Companion.SourceSeparator
import codes.swistak.batterymonitor.common.CommandExecutor
import codes.swistak.batterymonitor.common.PrivilegedShellExecutor
import codes.swistak.batterymonitor.common.RootShellProtocol
import codes.swistak.batterymonitor.monitoring.BatteryCurrent
import codes.swistak.batterymonitor.monitoring.BatteryMeasurementTime
import codes.swistak.batterymonitor.advancedstats.AdvancedBatterySnapshot.Companion as Keys

/**
 * The object keeps no state between calls, and each method works only on its arguments. The three
 * constants below are both source ids and check keys, and they are the prefix of every
 * fieldSources entry, so renaming one changes the text that diagnostics show.
 */
object AdvancedBatteryStatsCollector {
    /**
     * This text is also the shell command itself, so the command and the id of its source cannot
     * drift apart.
     */
    const val DumpsysBattery = "dumpsys battery"
    const val BatteryManagerSource = "BatteryManager"
    const val BroadcastSource = "Battery broadcast"

    /** Prints every power-supply node as "== <dir>" followed by its uevent lines. */
    internal const val SuppliesCommand =
        "for d in ${BatterySupply.PowerSupplyRoot}/*; do echo \"== \$d\"; cat \"\$d/uevent\" 2>/dev/null; done; true"

    /** One value as a source gave it, with the item (property, line or extra) it came from. */
    internal data class Reading(val value: String, val item: String)

    /** One source's readings, null when the source could not be read, and its raw items. */
    internal data class CollectedSource(
        val id: String,
        val time: BatteryMeasurementTime,
        val readings: Map<String, Reading>?,
        val raw: Map<String, String> = emptyMap(),
    )

    /** The full read used by diagnostics and the Shizuku user service. */
    fun collect(
        executor: CommandExecutor,
        accessMethod: String,
        uid: Int,
        context: Context?,
        includeRaw: Boolean,
        clock: () -> BatteryMeasurementTime = { BatteryMeasurementTime.now() },
    ): AdvancedBatterySnapshot {
        // capturedAt is taken before any read, and each source then calls clock() just before its
        // own read, so fieldTimes can differ per field within one snapshot.
        val capturedAt = clock()
        val sources = mutableListOf<CollectedSource>()
        // Without a context only the shell sources are read. With one, BatteryManager and the
        // broadcast come first in the list, so their values win over dumpsys and sysfs for the
        // same key.
        context?.let { sources += collectBatteryManagerReadings(it, clock) }
        val dumpsysTime = clock()
        // A null result (no output) gives null readings and so a failed check. An output that
        // parses to no readings is also failed because of takeIf, yet its colon lines still reach
        // raw.
        val dumpsys = executor.runRaw(DumpsysBattery)
        sources += CollectedSource(
            DumpsysBattery,
            dumpsysTime,
            dumpsys?.let(::parseDumpsysBattery)?.takeIf { it.isNotEmpty() },
            dumpsys?.let(::parseColonLines).orEmpty(),
        )
        // All supply nodes share one time because a single command reads every uevent file.
        val suppliesTime = clock()
        val supplies = executor.runRaw(SuppliesCommand)?.let(::parseSupplies).orEmpty()
        // The values built here are what sysfsReadings receives as its current-now and
        // current-average predicates.
        val validNow = AdvancedBatteryStatsCollectorCollect5(BatteryCurrent)
        val validAverage = AdvancedBatteryStatsCollectorCollect6(BatteryCurrent)
        // Each node becomes its own source keyed by its uevent path. Non-battery nodes get an
        // empty, non-null reading map, so they show as passing checks with their raw properties
        // but set no field.
        for (supply in supplies) {
            val readings = if (supply.isBattery) {
                sysfsReadings(supply.properties, validNow, validAverage)
            } else {
                emptyMap()
            }
            sources += CollectedSource(supply.ueventPath, suppliesTime, readings, supply.properties)
        }
        // Plug flags derived from online charger nodes form one more source under the power-supply
        // root. It is added after the battery nodes, so a plugged value from the broadcast or
        // dumpsys still takes priority.
        chargerPlugged(supplies)?.let { plugged ->
            sources += CollectedSource(
                BatterySupply.PowerSupplyRoot,
                suppliesTime,
                mapOf(Keys.PLUGGED to Reading(plugged.toString(), "ONLINE")),
            )
        }
        // When no node was found, the root id gets a failed check. chargerPlugged returns null for
        // an empty list, so this line and the source above never both add the root id.
        if (supplies.isEmpty()) sources += CollectedSource(BatterySupply.PowerSupplyRoot, suppliesTime, null)
        return projectCollectedFields(accessMethod, uid, capturedAt, sources, supplies, includeRaw)
    }

    /** What the platform gives the app without any privilege: BatteryManager and the broadcast. */
    fun collectBasic(
        context: Context,
        clock: () -> BatteryMeasurementTime = { BatteryMeasurementTime.now() },
    ): AdvancedBatterySnapshot =
        projectCollectedFields(
            ACCESS_APP,
            Process.myUid(),
            clock(),
            collectBatteryManagerReadings(context, clock),
            emptyList(),
            includeRaw = true,
        )

    /**
     * The raw values the app's own shell can read; null when [cancelled] turned true before the
     * collection ended.
     */
    fun collectAppRaw(
        context: Context?,
        cancelled: () -> Boolean,
    ): AdvancedBatterySnapshot? {
        // The cancelled callback is checked before the shell collection and again after it, so a
        // cancellation that arrives during collect discards an otherwise finished result.
        val executor = AdvancedBatteryStatsCollectorCollectAppRaw1(PrivilegedShellExecutor(), cancelled)
        if (!`collectAppRaw$active`(cancelled)) return null
        val snapshot = collect(executor, ACCESS_APP, Process.myUid(), context, includeRaw = true)
        // If the caller cancelled or the thread was interrupted while collect ran, the snapshot is
        // dropped and null is returned.
        return snapshot.takeIf { `collectAppRaw$active`(cancelled) }
    }

    /**
     * Thread.isInterrupted only reads the flag and does not clear it, so the interrupt stays
     * visible to the caller.
     */
    internal fun `collectAppRaw$active`(cancelled: () -> Boolean): Boolean =
        !cancelled() && !Thread.currentThread().isInterrupted

    /** The monitoring fallback's read: dumpsys and the battery nodes, skipping recent failures. */
    internal fun collectMonitoring(
        executor: CommandExecutor,
        @Suppress("UNUSED_PARAMETER") context: Context?,
        clock: () -> BatteryMeasurementTime,
        capabilities: MonitoringBatteryCapabilities,
        accessMethod: String = ACCESS_ROOT,
    ): AdvancedBatterySnapshot {
        val capturedAt = clock()
        val sources = mutableListOf<CollectedSource>()
        // Dumpsys is skipped while the capabilities hold it back after recent failures. The
        // outcome is reported back by whether readings is non-null, so an output that parses to
        // nothing counts as a failure too.
        if (capabilities.mayTryCommand(DumpsysBattery)) {
            val time = clock()
            val output = executor.runRaw(DumpsysBattery)
            val readings = output?.let(::parseDumpsysBattery)?.takeIf { it.isNotEmpty() }
            capabilities.recordCommand(DumpsysBattery, readings != null)
            sources += CollectedSource(DumpsysBattery, time, readings)
        }
        // A remembered topology is reused. Discovery runs the supplies command only when none is
        // remembered, and a null discovery is not remembered, so the next call tries again.
        val topology = capabilities.topology()
            ?: discoverTopology(executor, clock)?.also(capabilities::rememberTopology)
        if (topology != null) {
            sources += collectMonitoringFields(executor, clock, capabilities, topology)
        }
        // The uid is 0 for root access and the app's own uid otherwise. Raw text is never kept on
        // this light path.
        return projectCollectedFields(
            accessMethod,
            if (accessMethod == ACCESS_ROOT) 0 else Process.myUid(),
            capturedAt,
            sources,
            topology?.supplies.orEmpty(),
            includeRaw = false,
        )
    }

    /**
     * Only battery nodes' uevent paths are offered, and pathsToRead decides which of them to read
     * now, all in one shell command.
     */
    internal fun collectMonitoringFields(
        executor: CommandExecutor,
        clock: () -> BatteryMeasurementTime,
        capabilities: MonitoringBatteryCapabilities,
        topology: MonitoringBatteryCapabilities.Topology,
    ): List<CollectedSource> {
        val keys = capabilities.pathsToRead(topology.supplies.filter { it.isBattery }.map { it.ueventPath })
        // With nothing to read, no command runs and no source, and therefore no check, is added.
        if (keys.isEmpty()) return emptyList()
        val time = clock()
        val values = readFiles(executor, keys)
        // recordPaths sees both the requested paths and the texts that came back, so it can tell
        // which paths gave text and which did not.
        capabilities.recordPaths(keys, values)
        val validNow = AdvancedBatteryStatsCollectorCollectMonitoringFields3(BatteryCurrent)
        val validAverage = AdvancedBatteryStatsCollectorCollectMonitoringFields4(BatteryCurrent)
        // A path with no text yields no source at all, so unlike in collect, a missing read leaves
        // no failed check in the snapshot.
        return keys.mapNotNull { key ->
            values[key]?.let { CollectedSource(key, time, sysfsReadings(parseUevent(it), validNow, validAverage)) }
        }
    }

    /**
     * Returns null when the command gave no output or no supply nodes were parsed.
     */
    private fun discoverTopology(
        executor: CommandExecutor,
        clock: () -> BatteryMeasurementTime,
    ): MonitoringBatteryCapabilities.Topology? {
        val time = clock()
        val supplies = executor.runRaw(SuppliesCommand)?.let(::parseSupplies)?.takeIf { it.isNotEmpty() } ?: return null
        // metadata maps each node's name to its TYPE, or an empty string when TYPE is absent.
        // Every node gets the same read time.
        return MonitoringBatteryCapabilities.Topology(
            supplies = supplies,
            metadata = supplies.associate { it.name to it.type.orEmpty() },
            sourceReadTimes = supplies.associate { it.ueventPath to time },
        )
    }

    /** Reads each file in one command; unreadable or empty files are left out. */
    internal fun readFiles(executor: CommandExecutor, paths: List<String>): Map<String, String> {
        // Each path is passed through RootShellProtocol.quote, and each file's text is preceded by
        // an "== path" line that parseSections splits on. 2>/dev/null keeps error text out of the
        // sections, and the trailing "true" makes the command end in success even when the last
        // cat fails.
        val command = paths.joinToString(" ", "for f in ", "; do echo \"== \$f\"; cat \"\$f\" 2>/dev/null; done; true", transform = RootShellProtocol::quote)
        return executor.runRaw(command)?.let(::parseSections).orEmpty().filterValues { it.isNotBlank() }
    }

    /**
     * The BatteryManager source is added only when the service exists. The broadcast source is
     * always added, as a failed check when there is no intent.
     */
    internal fun collectBatteryManagerReadings(
        context: Context,
        clock: () -> BatteryMeasurementTime,
    ): List<CollectedSource> {
        val sources = mutableListOf<CollectedSource>()
        val manager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        if (manager != null) {
            val time = clock()
            // Any throwable while reading properties gives null readings, which means a failed
            // check and empty raw.
            val readings = runCatching { collectBatteryManagerFields(manager) }.getOrNull()
            sources += CollectedSource(
                BatteryManagerSource,
                time,
                readings?.takeIf { it.isNotEmpty() },
                readings.orEmpty().values.associate { it.item to it.value },
            )
        }
        val time = clock()
        // Registering a null receiver for ACTION_BATTERY_CHANGED only returns the current sticky
        // intent. A null intent or an exception here leaves the broadcast readings null.
        val intent = runCatching {
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        val broadcast = intent?.let(::broadcastReadings)
        sources += CollectedSource(
            BroadcastSource,
            time,
            broadcast?.takeIf { it.isNotEmpty() },
            intent?.extras?.let { extras ->
                extras.keySet().mapNotNull { key -> @Suppress("DEPRECATION") extras.get(key)?.let { key to it.toString() } }.toMap()
            }.orEmpty(),
        )
        return sources
    }

    /** BatteryManager properties; the platform's "unsupported" markers are left out. */
    internal fun collectBatteryManagerFields(manager: BatteryManager): Map<String, Reading> {
        // The values built here are used as the int and long property getters of this manager.
        val intProperty = AdvancedBatteryStatsCollectorCollectBatteryManagerFields1(manager)
        val longProperty = AdvancedBatteryStatsCollectorCollectBatteryManagerFields2(manager)
        // The values built here are the two current predicates, applied on top of the non-zero
        // checks below.
        val validNow = AdvancedBatteryStatsCollectorCollectBatteryManagerReadings12(BatteryCurrent)
        val validAverage = AdvancedBatteryStatsCollectorCollectBatteryManagerReadings13(BatteryCurrent)
        val readings = linkedMapOf<String, Reading>()
        // Each property is kept only within its plausible range, so values the platform returns
        // for an unsupported property fall out. Status 1..5 covers BATTERY_STATUS_UNKNOWN through
        // BATTERY_STATUS_FULL.
        intProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).takeIf { it in 0..100 }
            ?.let { readings[Keys.LEVEL] = Reading(it.toString(), "CAPACITY") }
        intProperty(BatteryManager.BATTERY_PROPERTY_STATUS).takeIf { it in 1..5 }
            ?.let { readings[Keys.STATUS] = Reading(it.toString(), "STATUS") }
        intProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER).takeIf { it > 0 }
            ?.let { readings[Keys.CHARGE_COUNTER] = Reading(it.toString(), "CHARGE_COUNTER") }
        // A zero current is dropped as well, so a later source can supply the field.
        longProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW).takeIf { validNow(it) && it != 0L }
            ?.let { readings[Keys.CURRENT_NOW] = Reading(it.toString(), "CURRENT_NOW") }
        // A zero average is what devices without the property report.
        longProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE).takeIf { validAverage(it) && it != 0L }
            ?.let { readings[Keys.CURRENT_AVERAGE] = Reading(it.toString(), "CURRENT_AVERAGE") }
        // The energy counter is kept only when it is positive.
        longProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER).takeIf { it > 0L }
            ?.let { readings[Keys.ENERGY_COUNTER] = Reading(it.toString(), "ENERGY_COUNTER") }
        // Any throwable from the call means no value, and only a positive time is kept, so the
        // platform's -1 for "not computable" is dropped.
        runCatching { manager.computeChargeTimeRemaining() }.getOrNull()?.takeIf { it > 0L }
            ?.let { readings[Keys.CHARGE_TIME_REMAINING] = Reading(it.toString(), "computeChargeTimeRemaining") }
        return readings
    }

    internal fun broadcastReadings(intent: Intent): Map<String, Reading> {
        val readings = linkedMapOf<String, Reading>()
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // The level is normalized to percent with integer division: level 57 with scale 200 gives
        // 28. A missing or zero scale drops the level.
        if (level >= 0 && scale > 0) readings[Keys.LEVEL] = Reading((level * 100 / scale).toString(), BatteryManager.EXTRA_LEVEL)
        // An absent extra is skipped outright. An extra of another type reads as the Int.MIN_VALUE
        // default, which the temperature check below rejects.
        fun int(key: String, extra: String, valid: (Int) -> Boolean) {
            if (!intent.hasExtra(extra)) return
            intent.getIntExtra(extra, Int.MIN_VALUE).takeIf(valid)?.let { readings[key] = Reading(it.toString(), extra) }
        }
        int(Keys.STATUS, BatteryManager.EXTRA_STATUS) { it >= 1 }
        int(Keys.HEALTH, BatteryManager.EXTRA_HEALTH) { it >= 1 }
        // Zero is kept because it means not plugged in.
        int(Keys.PLUGGED, BatteryManager.EXTRA_PLUGGED) { it >= 0 }
        // The temperature may be negative, so only the default marker is excluded.
        int(Keys.TEMPERATURE, BatteryManager.EXTRA_TEMPERATURE) { it != Int.MIN_VALUE }
        int(Keys.VOLTAGE, BatteryManager.EXTRA_VOLTAGE) { it > 0 }
        intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)?.takeIf { it.isNotBlank() }
            ?.let { readings[Keys.TECHNOLOGY] = Reading(it, BatteryManager.EXTRA_TECHNOLOGY) }
        if (intent.hasExtra(BatteryManager.EXTRA_PRESENT)) {
            // Present is stored as the text "true" or "false".
            readings[Keys.PRESENT] = Reading(intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false).toString(), BatteryManager.EXTRA_PRESENT)
        }
        // A non-null result from AndroidCycleCount becomes the cycle count, tagged with the
        // extra's name.
        AndroidCycleCount.INSTANCE.read(intent)?.let { readings[Keys.CYCLE_COUNT] = Reading(it.toString(), "android.os.extra.CYCLE_COUNT") }
        return readings
    }

    /**
     * Joins the sources into one snapshot: each field takes the first valid value in source
     * order, and every source leaves a check (failed when it could not be read).
     */
    internal fun projectCollectedFields(
        accessMethod: String,
        uid: Int,
        capturedAt: BatteryMeasurementTime,
        sources: List<CollectedSource>,
        supplies: List<BatterySupply>,
        includeRaw: Boolean,
    ): AdvancedBatterySnapshot {
        // The values built here are the current predicates, applied again because a current may
        // come from any source.
        val validNow = AdvancedBatteryStatsCollectorProjectCollectedFields4(BatteryCurrent)
        val validAverage = AdvancedBatteryStatsCollectorProjectCollectedFields5(BatteryCurrent)
        val fields = linkedMapOf<String, String>()
        val fieldSources = linkedMapOf<String, String>()
        val fieldTimes = linkedMapOf<String, BatteryMeasurementTime>()
        val raw = linkedMapOf<String, String>()
        val checks = linkedMapOf<String, DiagnosticCheck>()
        // The order of the sources is the priority order. For example, when BatteryManager has no
        // CURRENT_NOW but a battery node does, the field takes the node's value with source
        // "<uevent path> / CURRENT_NOW".
        for (source in sources) {
            source.readings?.forEach { (key, reading) ->
                if (key in fields) return@forEach
                // A current that fails validation leaves the key free, so a later source can still
                // fill it.
                val valid = when (key) {
                    Keys.CURRENT_NOW -> reading.value.toLongOrNull()?.let(validNow) == true
                    Keys.CURRENT_AVERAGE -> reading.value.toLongOrNull()?.let(validAverage) == true
                    else -> true
                }
                if (!valid) return@forEach
                fields[key] = reading.value
                fieldSources[key] = source.id + SourceSeparator + reading.item
                fieldTimes[key] = source.time
            }
            // A check fails only for null readings, so an empty map still passes. A repeated
            // source id overwrites its earlier check.
            checks[source.id] = DiagnosticCheck(source.time, failed = source.readings == null)
            // Raw keys use the same "source / item" form as fieldSources.
            if (includeRaw) source.raw.forEach { (item, value) -> raw[source.id + SourceSeparator + item] = value }
        }
        return AdvancedBatterySnapshot(accessMethod, uid, capturedAt, fields, fieldSources, fieldTimes, raw, checks, supplies)
    }

    /** "key: value" lines, as dumpsys prints them; headers and lines without a value are skipped. */
    internal fun parseColonLines(text: String): Map<String, String> =
        text.lineSequence()
            .mapNotNull { line ->
                val index = line.indexOf(':')
                // Lines without a colon, or that start with one, are skipped. Only the first colon
                // splits the line, so a value keeps any later colons. With duplicate keys, toMap
                // keeps the last.
                if (index <= 0) return@mapNotNull null
                val key = line.substring(0, index).trim()
                val value = line.substring(index + 1).trim()
                // A header such as "Current Battery Service state:" has an empty value and is
                // dropped here.
                if (key.isEmpty() || value.isEmpty()) null else key to value
            }
            .toMap()

    internal fun parseDumpsysBattery(text: String): Map<String, Reading> {
        val lines = parseColonLines(text)
        val readings = linkedMapOf<String, Reading>()
        fun int(key: String, item: String, valid: (Int) -> Boolean = { true }) {
            lines[item]?.toIntOrNull()?.takeIf(valid)?.let { readings[key] = Reading(it.toString(), item) }
        }
        // A missing or non-positive scale becomes 100, so the level is taken as percent: level 57
        // with no scale gives 57.
        val scale = lines["scale"]?.toIntOrNull()?.takeIf { it > 0 } ?: 100
        lines["level"]?.toIntOrNull()?.takeIf { it >= 0 }
            ?.let { readings[Keys.LEVEL] = Reading((it * 100 / scale).toString(), "level") }
        int(Keys.STATUS, "status") { it >= 1 }
        int(Keys.HEALTH, "health") { it >= 1 }
        // Any integer is accepted, including negative temperatures.
        int(Keys.TEMPERATURE, "temperature")
        int(Keys.VOLTAGE, "voltage") { it > 0 }
        int(Keys.CHARGE_COUNTER, "Charge counter") { it > 0 }
        int(Keys.MAX_CHARGING_CURRENT, "Max charging current") { it > 0 }
        int(Keys.MAX_CHARGING_VOLTAGE, "Max charging voltage") { it > 0 }
        // Technology and present are kept exactly as printed.
        lines["technology"]?.let { readings[Keys.TECHNOLOGY] = Reading(it, "technology") }
        lines["present"]?.let { readings[Keys.PRESENT] = Reading(it, "present") }
        // Each "<kind> powered" line adds its BatteryManager plug flag.
        val plugFlags = mapOf(
            "AC powered" to BatteryManager.BATTERY_PLUGGED_AC,
            "USB powered" to BatteryManager.BATTERY_PLUGGED_USB,
            "Wireless powered" to BatteryManager.BATTERY_PLUGGED_WIRELESS,
            "Dock powered" to BatteryManager.BATTERY_PLUGGED_DOCK,
        ).filterKeys { it in lines }
        // Plugged is set only when at least one "powered" line exists. The flags of the lines
        // equal to "true" are OR'd together. For example, "AC powered: false" with "USB powered:
        // true" gives 2 (BATTERY_PLUGGED_USB), and all false gives 0. The item lists every line
        // consulted.
        if (plugFlags.isNotEmpty()) {
            val plugged = plugFlags.entries.filter { lines[it.key] == "true" }.fold(0) { flags, entry -> flags or entry.value }
            readings[Keys.PLUGGED] = Reading(plugged.toString(), plugFlags.keys.joinToString(", "))
        }
        return readings
    }

    /** Sections printed as "== <name>" lines, each with the text that follows it. */
    internal fun parseSections(text: String): Map<String, String> {
        // Text before the first header is dropped because current is still null. A repeated header
        // replaces the earlier section.
        val sections = linkedMapOf<String, StringBuilder>()
        var current: StringBuilder? = null
        for (line in text.lineSequence()) {
            if (line.startsWith("== ")) {
                current = StringBuilder().also { sections[line.removePrefix("== ").trim()] = it }
            } else {
                current?.append(line)?.append('\n')
            }
        }
        // trimEnd removes the newline added after each section's last line.
        return sections.mapValues { it.value.toString().trimEnd() }
    }

    /** POWER_SUPPLY_<NAME>=<value> lines, keyed by NAME. */
    internal fun parseUevent(text: String): Map<String, String> =
        text.lineSequence()
            .map { it.trim() }
            .filter { it.startsWith("POWER_SUPPLY_") && '=' in it }
            .associate { it.removePrefix("POWER_SUPPLY_").substringBefore('=') to it.substringAfter('=') }

    internal fun parseSupplies(text: String): List<BatterySupply> {
        val byName = parseSections(text).mapNotNull { (dir, uevent) ->
            val name = dir.substringAfterLast('/')
            // An unmatched glob prints the pattern itself.
            if (name.isEmpty() || name == "*") return@mapNotNull null
            // Property names lose their prefix: POWER_SUPPLY_CAPACITY=57 becomes CAPACITY mapped
            // to 57.
            val properties = parseUevent(uevent)
            name to BatterySupply(name, properties["TYPE"], properties)
        }.toMap()
        // Which nodes are returned, and in what order, is decided by
        // BatterySupply.batterySupplyNames.
        return BatterySupply.batterySupplyNames(byName.keys).map(byName::getValue)
    }

    /** Readings of a battery node's uevent, in BatteryManager units and codes. */
    internal fun sysfsReadings(
        properties: Map<String, String>,
        validNow: (Long) -> Boolean,
        validAverage: (Long) -> Boolean,
    ): Map<String, Reading> {
        // A missing item, or a conversion that returns null, leaves that key out of the result.
        val readings = linkedMapOf<String, Reading>()
        fun put(key: String, item: String, convert: (String) -> String?) {
            properties[item]?.let(convert)?.let { readings[key] = Reading(it, item) }
        }
        put(Keys.LEVEL, "CAPACITY") { it.toIntOrNull()?.takeIf { level -> level in 0..100 }?.toString() }
        put(Keys.STATUS, "STATUS") { sysfsStatus(it)?.toString() }
        put(Keys.HEALTH, "HEALTH") { sysfsHealth(it)?.toString() }
        // The temperature is taken as-is. The voltage below is divided by 1000, so 4123000 µV
        // becomes 4123 mV, and a non-positive voltage is dropped.
        put(Keys.TEMPERATURE, "TEMP") { it.toIntOrNull()?.toString() }
        // The kernel reports microvolts.
        put(Keys.VOLTAGE, "VOLTAGE_NOW") { it.toLongOrNull()?.takeIf { uv -> uv > 0 }?.let { uv -> (uv / 1_000L).toString() } }
        // Currents stay in µA as the kernel gives them. Here only the predicates filter them, with
        // no separate zero check as in collectBatteryManagerFields.
        put(Keys.CURRENT_NOW, "CURRENT_NOW") { it.toLongOrNull()?.takeIf(validNow)?.toString() }
        put(Keys.CURRENT_AVERAGE, "CURRENT_AVG") { it.toLongOrNull()?.takeIf(validAverage)?.toString() }
        put(Keys.CHARGE_COUNTER, "CHARGE_COUNTER") { it.toLongOrNull()?.takeIf { uah -> uah > 0 }?.toString() }
        put(Keys.CHARGE_FULL, "CHARGE_FULL") { it.toLongOrNull()?.takeIf { uah -> uah > 0 }?.toString() }
        put(Keys.CHARGE_FULL_DESIGN, "CHARGE_FULL_DESIGN") { it.toLongOrNull()?.takeIf { uah -> uah > 0 }?.toString() }
        // A cycle count of zero is kept.
        put(Keys.CYCLE_COUNT, "CYCLE_COUNT") { it.toIntOrNull()?.takeIf { count -> count >= 0 }?.toString() }
        put(Keys.TECHNOLOGY, "TECHNOLOGY") { it.takeIf(String::isNotBlank) }
        // Only "1" counts as present, so any other text becomes "false".
        put(Keys.PRESENT, "PRESENT") { (it == "1").toString() }
        put(Keys.CHARGE_TYPE, "CHARGE_TYPE") { it.takeIf(String::isNotBlank) }
        put(Keys.INPUT_CURRENT_LIMIT, "INPUT_CURRENT_LIMIT") { it.toLongOrNull()?.takeIf { ua -> ua > 0 }?.toString() }
        return readings
    }

    /** The plug flags of the charger nodes that are online; null when no charger node reports. */
    internal fun chargerPlugged(supplies: List<BatterySupply>): Int? {
        // Only non-battery nodes that report ONLINE count as chargers.
        val chargers = supplies.filter { !it.isBattery && it.properties["ONLINE"] != null }
        if (chargers.isEmpty()) return null
        // The flags of online chargers are OR'd, so chargers that report but are all offline give
        // 0 rather than null. For example, an online MAINS node and an online USB_PD node give 1
        // or 2, that is 3.
        return chargers.filter { it.properties["ONLINE"] == "1" }.fold(0) { flags, supply ->
            flags or when (supply.type?.uppercase()) {
                "MAINS" -> BatteryManager.BATTERY_PLUGGED_AC
                "WIRELESS" -> BatteryManager.BATTERY_PLUGGED_WIRELESS
                // A node without a TYPE adds no flag.
                null -> 0
                else -> if (supply.type?.startsWith("USB", ignoreCase = true) == true) BatteryManager.BATTERY_PLUGGED_USB else 0
            }
        }
    }

    /**
     * The kernel's status text is matched case-insensitively after trimming, so "Not charging"
     * maps to BATTERY_STATUS_NOT_CHARGING. Unknown words give null, which sysfsReadings drops.
     */
    internal fun sysfsStatus(value: String): Int? = when (value.trim().lowercase()) {
        "unknown" -> BatteryManager.BATTERY_STATUS_UNKNOWN
        "charging" -> BatteryManager.BATTERY_STATUS_CHARGING
        "discharging" -> BatteryManager.BATTERY_STATUS_DISCHARGING
        "not charging" -> BatteryManager.BATTERY_STATUS_NOT_CHARGING
        "full" -> BatteryManager.BATTERY_STATUS_FULL
        else -> null
    }

    /**
     * Several kernel words share one code: "Hot" and "Warm" map to overheat, and "Cool" maps to
     * cold.
     */
    internal fun sysfsHealth(value: String): Int? = when (value.trim().lowercase()) {
        "unknown" -> BatteryManager.BATTERY_HEALTH_UNKNOWN
        "good" -> BatteryManager.BATTERY_HEALTH_GOOD
        "overheat", "hot", "warm" -> BatteryManager.BATTERY_HEALTH_OVERHEAT
        "dead" -> BatteryManager.BATTERY_HEALTH_DEAD
        "over voltage" -> BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE
        "unspecified failure" -> BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE
        "cold", "cool" -> BatteryManager.BATTERY_HEALTH_COLD
        else -> null
    }
}
