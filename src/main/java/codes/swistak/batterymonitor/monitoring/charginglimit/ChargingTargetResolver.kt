/*
 * Resolves the charge level that charging estimates count toward: the custom target when the user
 * chose one, otherwise the limit the device reports through the charging-limit reader, and 100
 * when no fixed limit is known.
 */
package codes.swistak.batterymonitor.monitoring.charginglimit

import android.content.SharedPreferences

enum class TargetSource {
    /** No fixed limit is known: a full charge. */
    DEFAULT,

    /** The fixed limit the device reports. */
    DETECTED,

    /** The user's custom target. */
    CUSTOM,
}

data class ResolvedTarget(val percent: Int, val source: TargetSource)

/** A valid fixed limit gives its effective percent; anything else gives 100. */
fun resolveDetectedChargingTarget(state: ChargingLimitState?): ResolvedTarget =
    (state as? ChargingLimitState.Fixed)?.takeIf { it.isValid }
        ?.let { ResolvedTarget(it.effectivePercent, TargetSource.DETECTED) }
        ?: ResolvedTarget(100, TargetSource.DEFAULT)

class ChargingTargetResolver(
    private val preferences: SharedPreferences,
    private val readLimit: () -> ChargingLimitState,
) {
    /** The limit is only read in automatic mode. */
    fun resolveChargingTarget(): ResolvedTarget =
        if (preferences.getString("charging_target_mode", "automatic") == "custom") {
            ResolvedTarget(preferences.getInt("custom_charging_target", 80).coerceIn(1, 100), TargetSource.CUSTOM)
        } else {
            resolveDetectedChargingTarget(readLimit())
        }
}
