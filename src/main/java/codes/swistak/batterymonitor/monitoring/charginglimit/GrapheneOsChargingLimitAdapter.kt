/*
 * Turns the GLOBAL setting battery_charge_limit into a charging-limit state for devices whose
 * profile reports the GrapheneOS system package; readState uses only this setting read, not the
 * other readers passed in.
 */
package codes.swistak.batterymonitor.monitoring.charginglimit

internal object GrapheneOsChargingLimitAdapter : ChargingLimitAdapter {
    override val id: String = "grapheneos"

    /**
     * Selection rests only on the system-package flag; manufacturer, model and SDK level play no
     * part.
     */
    override fun supports(profile: DeviceProfile): Boolean {
        return profile.hasGrapheneOsSystemPackage
    }

    override fun readState(
        profile: DeviceProfile,
        settingReader: SettingReader,
        batteryChargingStateReader: BatteryChargingStateReader,
        powerSupplyReader: PowerSupplyReader,
    ): ChargingLimitState {
        val result = settingReader.read(
            namespace = SettingNamespace.GLOBAL,
            key = "battery_charge_limit",
        )

        return when (result) {
            is ReadResult.Value -> when (result.value) {
                // "1" enables the fixed 80% charge limit
                "1" -> ChargingLimitState.Fixed(
                    configuredPercent = 80,
                    evidence = chargingLimitEvidence(ChargingLimitEvidenceKind.CONFIG_SETTING, result),
                )
                "0" -> disabled(result)
                else -> ChargingLimitState.Unavailable(
                    ChargingLimitUnavailableReason.UNKNOWN_VALUE,
                    id,
                    result.value,
                )
            }
            is ReadResult.Absent -> disabled(result)
            is ReadResult.Failed -> unavailableSettingRead(id, result)
        }
    }

    /**
     * Shared by the "0" and absent branches so both record CONFIG_SETTING evidence from their read
     * result.
     */
    fun disabled(result: ReadResult): ChargingLimitState.NoFixedLimit {
        return ChargingLimitState.NoFixedLimit(
            kind = NoFixedLimitKind.DISABLED,
            evidence = chargingLimitEvidence(ChargingLimitEvidenceKind.CONFIG_SETTING, result),
        )
    }
}
