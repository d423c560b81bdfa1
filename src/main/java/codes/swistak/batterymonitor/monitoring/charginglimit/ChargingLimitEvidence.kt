/*
 * What a charging-limit state rests on: the kind of evidence and the sources that were read for
 * it. The enums name the reasons a state is unavailable and the kinds of "no fixed limit".
 */
package codes.swistak.batterymonitor.monitoring.charginglimit

data class ChargingLimitEvidence(
    val kind: ChargingLimitEvidenceKind,
    val sources: Set<ReadSource>,
)

enum class ChargingLimitEvidenceKind {
    /** A system or vendor setting that configures the limit. */
    CONFIG_SETTING,

    /** The battery's reported charging state. */
    BATTERY_STATE,

    /** A kernel power-supply property. */
    POWER_SUPPLY,
}

enum class NoFixedLimitKind {
    /** Charging protection is turned off. */
    DISABLED,

    /** The system decides when to stop, e.g. from the user's habits. */
    ADAPTIVE,

    /** Charging completes by a scheduled time. */
    SCHEDULED,
}

enum class ChargingLimitUnavailableReason {
    /** No adapter supports this device. */
    UNSUPPORTED_DEVICE,

    /** The setting holds a value the adapter does not know. */
    UNKNOWN_VALUE,

    /** The system refused the read. */
    PERMISSION_DENIED,

    /** The read failed, or the provider gave no answer. */
    READ_FAILED,
}
