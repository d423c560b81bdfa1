/*
 * Models the outcomes of reading a charging limit: a fixed percentage, no fixed limit, or
 * unavailable with a reason.
 */
package codes.swistak.batterymonitor.monitoring.charginglimit

sealed interface ChargingLimitState {

    data class Fixed(
        val configuredPercent: Int,
        val effectivePercent: Int = configuredPercent,
        val evidence: ChargingLimitEvidence,
    ) : ChargingLimitState {
        /**
         * Both percentages must lie in 60..100 inclusive, so a value of 55 or 101 makes the limit
         * invalid.
         */
        val isValid: Boolean
            get() = configuredPercent in 60..100 &&
                effectivePercent in 60..100
    }

    data class NoFixedLimit(
        val kind: NoFixedLimitKind,
        val evidence: ChargingLimitEvidence,
    ) : ChargingLimitState

    data class Unavailable(
        val reason: ChargingLimitUnavailableReason,
        val adapterId: String? = null,
        val detail: String? = null,
    ) : ChargingLimitState
}
