/*
 * Holds a reading time in both timebases and round-trips it through a Bundle. There, a missing
 * wall key means no time at all, and a missing elapsed key means the elapsed time is unknown.
 */
package codes.swistak.batterymonitor.monitoring

import android.os.Bundle
import android.os.SystemClock

/** A reading time expressed in both the wall-clock and elapsed-realtime timebases. */
data class BatteryMeasurementTime(
    val wallMillis: Long,
    val elapsedMillis: Long?,
) {
    fun toBundle(): Bundle = Bundle().apply {
        putLong("wall", wallMillis)
        elapsedMillis?.let { putLong("elapsed", it) }
    }

    companion object {
        /**
         * Elapsed time is null if SystemClock.elapsedRealtime throws, leaving only the wall time.
         */
        fun now(): BatteryMeasurementTime = BatteryMeasurementTime(
            wallMillis = System.currentTimeMillis(),
            elapsedMillis = runCatching { SystemClock.elapsedRealtime() }.getOrNull(),
        )

        fun fromBundle(bundle: Bundle?): BatteryMeasurementTime? {
            return bundle?.takeIf { it.containsKey("wall") }?.run {
                BatteryMeasurementTime(
                    wallMillis = getLong("wall"),
                    elapsedMillis = getLong("elapsed").takeIf { containsKey("elapsed") && it >= 0L },
                )
            }
        }

        /**
         * Nested bundles lacking a wall key are dropped, and a null bundle gives an empty map.
         */
        fun readMap(bundle: Bundle?): Map<String, BatteryMeasurementTime> =
            bundle?.keySet()?.mapNotNull { key ->
                (fromBundle(bundle.getBundle(key)))?.let { key to it }
            }?.toMap().orEmpty()
    }
}
