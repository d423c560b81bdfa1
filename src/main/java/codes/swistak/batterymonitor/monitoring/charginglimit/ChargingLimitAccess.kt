/*
 * Plain value pairing a privileged flag with Long revision, changes and providerEpoch fields;
 * providerEpoch defaults to zero when omitted.
 */
package codes.swistak.batterymonitor.monitoring.charginglimit

data class ChargingLimitAccess(
    val privileged: Boolean,
    val revision: Long,
    val changes: Long,
    val providerEpoch: Long = 0L,
)
