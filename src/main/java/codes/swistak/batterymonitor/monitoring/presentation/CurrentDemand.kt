/*
 * Round-trips a request for live current readings through a Bundle. The "current_active" flag
 * marks that a request is present, so fromBundle returns null when it is missing.
 */
package codes.swistak.batterymonitor.monitoring.presentation

import android.os.Bundle
import kotlin.ranges.coerceIn

internal data class CurrentDemand(
    val refreshMillis: Long,
    val preferAverage: Boolean
) {
    fun toBundle(sequence: Long): Bundle = Bundle().apply {
        putBoolean("current_active", true)
        // The sequence is written here, but fromBundle never reads it back.
        putLong("current_token", sequence)
        putLong("current_interval", refreshMillis)
        putBoolean("current_average", preferAverage)
    }

    companion object {
        fun fromBundle(extras: Bundle): CurrentDemand? {
            if (!extras.getBoolean("current_active", false)) return null

            // A missing interval defaults to 2000 ms, and any value is clamped to 1 s..1 h, so 500
            // becomes 1000.
            return CurrentDemand(
                refreshMillis = extras
                    .getLong("current_interval", 2000L)
                    .coerceIn(1000L, 3600000L),
                preferAverage = extras.getBoolean("current_average", false)
            )
        }
    }
}
