/*
 * A device-specific way of reading the charging limit. The adapter for a device profile reads the
 * settings, the battery state or the power-supply nodes through the readers it is handed; each
 * read yields a ReadResult that records the source it came from, so the evidence of the resulting
 * state names what was read.
 */
package codes.swistak.batterymonitor.monitoring.charginglimit

internal interface ChargingLimitAdapter {
    val id: String

    fun supports(profile: DeviceProfile): Boolean

    fun readState(
        profile: DeviceProfile,
        settingReader: SettingReader,
        batteryChargingStateReader: BatteryChargingStateReader,
        powerSupplyReader: PowerSupplyReader,
    ): ChargingLimitState
}

enum class SettingNamespace(val source: ReadSource) {
    GLOBAL(ReadSource.SETTINGS_GLOBAL),
    SECURE(ReadSource.SETTINGS_SECURE),
    SYSTEM(ReadSource.SETTINGS_SYSTEM),

    /** The system table of the Lineage settings provider. */
    LINEAGE_SYSTEM(ReadSource.LINEAGE_PROVIDER),
}

enum class ReadSource {
    SETTINGS_GLOBAL,
    SETTINGS_SECURE,
    SETTINGS_SYSTEM,
    LINEAGE_PROVIDER,
    BATTERY_STATE,
    POWER_SUPPLY,
}

internal sealed interface ReadResult {
    val source: ReadSource

    data class Value(val value: String, override val source: ReadSource) : ReadResult

    /** The source was read and holds no value under the key. */
    data class Absent(override val source: ReadSource) : ReadResult

    data class Failed(
        override val source: ReadSource,
        val reason: ChargingLimitUnavailableReason,
        val detail: String? = null,
    ) : ReadResult
}

internal fun interface SettingReader {
    fun read(namespace: SettingNamespace, key: String): ReadResult
}

/** Reads the battery's charging status (a BatteryManager status code). */
internal fun interface BatteryChargingStateReader {
    fun read(): ReadResult
}

/** Reads one property file of a kernel power-supply node. */
internal fun interface PowerSupplyReader {
    fun read(supply: String, property: String): ReadResult
}

internal fun chargingLimitEvidence(kind: ChargingLimitEvidenceKind, vararg results: ReadResult): ChargingLimitEvidence =
    ChargingLimitEvidence(kind, results.map { it.source }.toSet())

internal fun unavailableSettingRead(adapterId: String, result: ReadResult.Failed): ChargingLimitState.Unavailable =
    ChargingLimitState.Unavailable(result.reason, adapterId, result.detail)
