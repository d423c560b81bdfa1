/*
 * Captures, stores and reports charging diagnostic snapshots. A capture records, next to the
 * charging-protection mode the user says is active, the device, the access the app had, the
 * charging-related settings and packages, the power-supply nodes and battery state of the given
 * snapshots, and what each charging-limit adapter reads. Snapshots are kept one JSON object per
 * line in the app's files, so reports can compare modes captured one after another.
 */
package codes.swistak.batterymonitor.monitoring.charginglimit

import android.content.Context
import android.os.Build
import codes.swistak.batterymonitor.advancedstats.AdvancedBatterySnapshot
import codes.swistak.batterymonitor.privileged.PrivilegedAccess
import java.io.File
import org.json.JSONObject

/**
 * capture builds a snapshot, save appends it as one JSON line, load reads all the lines back and
 * report prints one snapshot. The file methods synchronize on this object.
 */
internal object ChargingDiagnosticSnapshots {
    /** Settings that charging-protection features of various systems keep. */
    private val settingKeys = listOf(
        SettingNamespace.GLOBAL to "battery_charge_limit",
        SettingNamespace.SECURE to "adaptive_charging_enabled",
        SettingNamespace.SECURE to "charge_optimization_mode",
        SettingNamespace.SYSTEM to "battery_protection",
        SettingNamespace.LINEAGE_SYSTEM to "charging_control_enabled",
        SettingNamespace.LINEAGE_SYSTEM to "charging_control_mode",
        SettingNamespace.LINEAGE_SYSTEM to "charging_control_charging_limit",
    )

    /**
     * The file is one JSON object per line under the application context's files directory.
     */
    private fun file(context: Context) = File(context.applicationContext.filesDir, "charging_diagnostics.jsonl")

    /**
     * Each data section is gathered on its own. If one section throws, only that section is
     * recorded as failed with an empty map, and the others are still captured.
     */
    fun capture(
        context: Context,
        condition: ChargingDiagnosticCondition,
        basic: AdvancedBatterySnapshot?,
        advanced: AdvancedBatterySnapshot?,
        privileged: Boolean,
        now: Long = System.currentTimeMillis(),
    ): ChargingDiagnosticSnapshot {
        // The privileged lambda needs both the caller's flag and PrivilegedAccess.isEnabled. It is
        // evaluated again at each read that asks for it.
        val provider = DeviceChargingLimitProvider(context) { privileged && PrivilegedAccess.isEnabled }
        val profile = DeviceProfile.current(context)
        // A linked map keeps the sections in the order they run, which is the order the report
        // prints them.
        val sections = linkedMapOf<String, String>()
        // Records "ok" or "failed: <message>" under the section name and returns the block's map,
        // or an empty map on failure.
        fun <T> section(name: String, block: () -> Map<String, T>): Map<String, T> =
            runCatching(block).onSuccess { sections[name] = "ok" }
                .onFailure { sections[name] = "failed: ${it.message}" }
                .getOrDefault(emptyMap())
        // Keys take the form namespace/key, e.g. "lineage_system/charging_control_mode". Values
        // come from describe.
        val settings = section("settings") {
            settingKeys.associate { (namespace, key) -> "${namespace.name.lowercase()}/$key" to describe(provider.settingReader.read(namespace, key)) }
        }
        // A package that is not installed, or whose lookup throws, is recorded as "absent".
        val packages = section("systemPackages") {
            val grapheneOs = DeviceProfile.GrapheneOsSystemPackage
            mapOf(
                grapheneOs to (runCatching { context.packageManager.getApplicationInfo(grapheneOs, 0).sourceDir }.getOrNull() ?: "absent"),
                "lineagesettings" to (LineageProviderIdentity.of(context)?.let { "uid=${it.uid} ${it.sourceDir}" } ?: "absent"),
            )
        }
        // Power-supply nodes come from the advanced snapshot when there is one, else from the
        // basic one.
        val supplies = section("powerSupplyNodes") {
            (advanced ?: basic)?.supplies.orEmpty().associate { it.name to it.properties }
        }
        // Advanced fields get a "privileged/" prefix so they sit next to basic fields of the same
        // name instead of replacing them.
        val battery = section("batteryState") { basic?.fields.orEmpty() + advanced?.fields.orEmpty().mapKeys { "privileged/${it.key}" } }
        // If any adapter's readState throws, the whole adapterStates section is marked failed and
        // left empty.
        val adapters = section("adapterStates") {
            provider.adapters.associate { adapter ->
                adapter.id to if (adapter.supports(profile)) {
                    // Each supported adapter's state is stored as its toString text.
                    adapter.readState(profile, provider.settingReader, provider.batteryChargingStateReader, provider.powerSupplyReader).toString()
                } else {
                    "unsupported"
                }
            }
        }
        // plugged is true when PLUGGED is non-zero. It is null when there is no basic snapshot or
        // the field is missing.
        return ChargingDiagnosticSnapshot(
            condition = condition,
            capturedAtEpochMillis = now,
            plugged = basic?.int(AdvancedBatterySnapshot.PLUGGED)?.let { it != 0 },
            device = mapOf(
                "manufacturer" to profile.manufacturer,
                "model" to profile.model,
                "device" to profile.device,
                "sdk" to profile.sdkInt,
                "release" to Build.VERSION.RELEASE,
            ),
            discoveryAccess = mapOf(
                "privileged" to privileged,
                "root" to PrivilegedAccess.rootGranted,
                "shizuku" to PrivilegedAccess.shizukuGranted(),
                "snapshot" to (advanced?.accessMethod ?: basic?.accessMethod),
            ),
            sectionStatus = sections,
            settings = settings,
            properties = mapOf(
                "brand" to Build.BRAND,
                "product" to Build.PRODUCT,
                "hardware" to Build.HARDWARE,
                "fingerprint" to Build.FINGERPRINT,
            ),
            systemPackages = packages,
            powerSupplyNodes = supplies,
            batteryState = battery,
            adapterStates = adapters,
        )
    }

    /**
     * For example, a failure with a detail becomes "failed (PERMISSION_DENIED: <detail>)", and one
     * without a detail becomes "failed (READ_FAILED)".
     */
    private fun describe(result: ReadResult): String = when (result) {
        is ReadResult.Value -> result.value
        is ReadResult.Absent -> "absent"
        is ReadResult.Failed -> "failed (${result.reason.name}${result.detail?.let { ": $it" }.orEmpty()})"
    }

    /**
     * Synchronizing on the object keeps save, load and clear from interleaving on the file within
     * this process.
     */
    @Synchronized
    fun save(context: Context, snapshot: ChargingDiagnosticSnapshot) {
        // appendText creates the file when it is missing. The newline ends the record, which keeps
        // one snapshot per line.
        file(context).appendText(toJson(snapshot).toString() + "\n")
    }

    /** Stored snapshots, oldest first; unreadable lines are skipped. */
    @Synchronized
    fun load(context: Context): List<ChargingDiagnosticSnapshot> {
        val file = file(context)
        if (!file.isFile) return emptyList()
        // Blank lines are skipped. A line that fails to parse, or lacks condition or capturedAt,
        // is dropped instead of failing the whole load.
        return file.readLines().filter { it.isNotBlank() }.mapNotNull { line -> runCatching { fromJson(JSONObject(line)) }.getOrNull() }
    }

    /**
     * Returns true when the file is already gone or was deleted.
     */
    @Synchronized
    fun clear(context: Context): Boolean = file(context).let { !it.exists() || it.delete() }

    /** One block of text per snapshot. */
    fun report(snapshot: ChargingDiagnosticSnapshot): String = buildString {
        // The header reads like "<label> @ 12345 (plugged)". The plugged part is left out when
        // plugged is null.
        append(snapshot.condition.reportLabel).append(" @ ").append(snapshot.capturedAtEpochMillis)
        snapshot.plugged?.let { append(if (it) " (plugged)" else " (unplugged)") }
        append('\n')
        // Each entry is printed as an indented line such as "
        // settings.global/battery_charge_limit: absent".
        listOf(
            "device" to snapshot.device,
            "access" to snapshot.discoveryAccess,
            "sections" to snapshot.sectionStatus,
            "settings" to snapshot.settings,
            "properties" to snapshot.properties,
            "packages" to snapshot.systemPackages,
            "power supply" to snapshot.powerSupplyNodes,
            "battery" to snapshot.batteryState,
            "adapters" to snapshot.adapterStates,
        ).forEach { (name, values) ->
            values.forEach { (key, value) -> append("  ").append(name).append('.').append(key).append(": ").append(value).append('\n') }
        }
    }

    /**
     * plugged is written only when known, so fromJson's has check restores null.
     */
    private fun toJson(snapshot: ChargingDiagnosticSnapshot): JSONObject = JSONObject().apply {
        put("condition", snapshot.condition.toStorageValue())
        put("capturedAt", snapshot.capturedAtEpochMillis)
        snapshot.plugged?.let { put("plugged", it) }
        // Keys are turned into strings because JSONObject builds from a map with string keys.
        put("device", JSONObject(snapshot.device.stringKeys()))
        put("discoveryAccess", JSONObject(snapshot.discoveryAccess.stringKeys()))
        put("sectionStatus", JSONObject(snapshot.sectionStatus.stringKeys()))
        put("settings", JSONObject(snapshot.settings.stringKeys()))
        put("properties", JSONObject(snapshot.properties.stringKeys()))
        put("systemPackages", JSONObject(snapshot.systemPackages.stringKeys()))
        // Each power-supply node's property map becomes a nested JSONObject. A value that is not a
        // map is written as it stands.
        put("powerSupplyNodes", JSONObject(snapshot.powerSupplyNodes.mapValues { (_, value) -> (value as? Map<*, *>)?.let { JSONObject(it.stringKeys()) } ?: value }.stringKeys()))
        put("batteryState", JSONObject(snapshot.batteryState.stringKeys()))
        put("adapterStates", JSONObject(snapshot.adapterStates.stringKeys()))
    }

    /**
     * Keys are converted with toString. If two keys give the same string, the last one wins.
     */
    private fun Map<*, *>.stringKeys(): Map<String, Any?> = entries.associate { (key, value) -> key.toString() to value }

    /**
     * Reads one named object and flattens one nested level into a map. A missing object gives an
     * empty map.
     */
    private fun JSONObject.map(name: String): Map<String, Any?> {
        val objectValue = optJSONObject(name) ?: return emptyMap()
        return objectValue.keys().asSequence().associateWith { key ->
            when (val value = objectValue.get(key)) {
                is JSONObject -> value.keys().asSequence().associateWith { value.get(it) }
                // JSON null becomes a Kotlin null.
                JSONObject.NULL -> null
                else -> value
            }
        }
    }

    /**
     * getString and getLong throw when condition or capturedAt is missing. load catches this and
     * skips the line.
     */
    private fun fromJson(json: JSONObject) = ChargingDiagnosticSnapshot(
        condition = ChargingDiagnosticCondition.fromStorageValue(json.getString("condition")),
        capturedAtEpochMillis = json.getLong("capturedAt"),
        plugged = if (json.has("plugged")) json.getBoolean("plugged") else null,
        device = json.map("device"),
        discoveryAccess = json.map("discoveryAccess"),
        sectionStatus = json.map("sectionStatus"),
        settings = json.map("settings"),
        properties = json.map("properties"),
        systemPackages = json.map("systemPackages"),
        powerSupplyNodes = json.map("powerSupplyNodes"),
        batteryState = json.map("batteryState"),
        adapterStates = json.map("adapterStates"),
    )
}
