/*
 * Reads LineageOS charging control from the Lineage settings provider: off, a fixed limit (limit
 * mode), or a charge that finishes adaptively (auto) or by a set time (custom).
 */
package codes.swistak.batterymonitor.monitoring.charginglimit

internal object LineageChargingLimitAdapter : ChargingLimitAdapter {
    override val id: String = "lineage"

    override fun supports(profile: DeviceProfile): Boolean = profile.hasLineageSettingsProvider

    /**
     * The reads run in order: enabled, then mode, and then the limit only when the mode is 3. Any
     * failed read stops here as Unavailable.
     */
    override fun readState(
        profile: DeviceProfile,
        settingReader: SettingReader,
        batteryChargingStateReader: BatteryChargingStateReader,
        powerSupplyReader: PowerSupplyReader,
    ): ChargingLimitState {
        // An absent value or "0" means charging control is off. "1" continues. Any other value is
        // an UNKNOWN_VALUE carrying that value.
        val enabled = settingReader.read(SettingNamespace.LINEAGE_SYSTEM, "charging_control_enabled")
        when (enabled) {
            is ReadResult.Failed -> return unavailableSettingRead(id, enabled)
            is ReadResult.Absent -> return disabled(enabled)
            is ReadResult.Value -> if (enabled.value != "1") {
                return if (enabled.value == "0") disabled(enabled)
                else ChargingLimitState.Unavailable(ChargingLimitUnavailableReason.UNKNOWN_VALUE, id, enabled.value)
            }
        }
        // A failed mode read stops the adapter. An absent mode gives null below and is treated as
        // auto.
        val mode = settingReader.read(SettingNamespace.LINEAGE_SYSTEM, "charging_control_mode")
        if (mode is ReadResult.Failed) return unavailableSettingRead(id, mode)
        val modeValue = (mode as? ReadResult.Value)?.value
        // null or "1" means adaptive, "2" means scheduled and "3" means a fixed limit. Anything
        // else is UNKNOWN_VALUE with the mode text as detail.
        return when (modeValue) {
            // Auto mode is the provider's default.
            null, "1" -> noFixedLimit(NoFixedLimitKind.ADAPTIVE, enabled, mode)
            "2" -> noFixedLimit(NoFixedLimitKind.SCHEDULED, enabled, mode)
            "3" -> {
                // An absent limit is READ_FAILED with the key as detail. A non-numeric text such
                // as "abc", or a number that makes an invalid Fixed state, is UNKNOWN_VALUE.
                val limit = settingReader.read(SettingNamespace.LINEAGE_SYSTEM, "charging_control_charging_limit")
                when (limit) {
                    is ReadResult.Failed -> unavailableSettingRead(id, limit)
                    is ReadResult.Absent -> ChargingLimitState.Unavailable(ChargingLimitUnavailableReason.READ_FAILED, id, "charging_control_charging_limit")
                    is ReadResult.Value -> limit.value.toIntOrNull()
                        ?.let {
                            // All three reads come from the Lineage provider, so the evidence
                            // holds that one source.
                            ChargingLimitState.Fixed(
                                configuredPercent = it,
                                evidence = chargingLimitEvidence(ChargingLimitEvidenceKind.CONFIG_SETTING, enabled, mode, limit),
                            )
                        }
                        ?.takeIf { it.isValid }
                        ?: ChargingLimitState.Unavailable(ChargingLimitUnavailableReason.UNKNOWN_VALUE, id, limit.value)
                }
            }
            else -> ChargingLimitState.Unavailable(ChargingLimitUnavailableReason.UNKNOWN_VALUE, id, modeValue)
        }
    }

    /**
     * Evidence names only the enabled read, because the mode was never read.
     */
    private fun disabled(result: ReadResult) = noFixedLimit(NoFixedLimitKind.DISABLED, result)

    /**
     * The evidence sources are the set of sources of the given reads, with duplicates merged.
     */
    private fun noFixedLimit(kind: NoFixedLimitKind, vararg results: ReadResult) =
        ChargingLimitState.NoFixedLimit(kind, chargingLimitEvidence(ChargingLimitEvidenceKind.CONFIG_SETTING, *results))
}
