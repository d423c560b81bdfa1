/*
 * Carries one battery reading for the widgets, together with its charge prediction and observation
 * time.
 */
package codes.swistak.batterymonitor.widgets

internal data class WidgetSnapshot(
    val levelPercent: Int,
    val status: Int,
    val temperatureTenthsCelsius: Int,
    val voltageMillivolts: Int?,
    val currentMicroAmps: Long?,
    val remainingChargeMicroampHours: Long?,
    val predictionMinutes: Int?,
    val predictionTarget: Int?,
    val targetReached: Boolean,
    val observedAtMillis: Long,
    val monitoringEnabled: Boolean = true,
) {
    /**
     * Stale when the time lies in the future or is more than 15 minutes old; exactly 15 minutes
     * still counts as fresh.
     */
    fun isStale(nowMillis: Long): Boolean = observedAtMillis > nowMillis ||
        nowMillis - observedAtMillis > 15 * 60_000L
}
