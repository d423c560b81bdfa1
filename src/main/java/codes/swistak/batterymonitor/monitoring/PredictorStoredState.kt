/*
 * The predictor's long-term memory: the average milliseconds per percentage point while charging
 * and while discharging, each with the number of points it averages (capped, so old behaviour
 * fades). It is kept in the "predictor" preferences so it survives restarts and reboots.
 */
package codes.swistak.batterymonitor.monitoring

import android.content.Context

data class PredictorStoredState(
    val chargingMsPerPoint: Double = Double.NaN,
    val chargingPoints: Int = 0,
    val dischargingMsPerPoint: Double = Double.NaN,
    val dischargingPoints: Int = 0,
) {
    fun save(context: Context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putInt(KEY_STATE_VERSION, STATE_VERSION)
            .putFloat(KEY_CHARGING_MS, chargingMsPerPoint.toFloat())
            .putInt(KEY_CHARGING_POINTS, chargingPoints)
            .putFloat(KEY_DISCHARGING_MS, dischargingMsPerPoint.toFloat())
            .putInt(KEY_DISCHARGING_POINTS, dischargingPoints)
            .apply()
    }

    companion object {
        const val PREFERENCES = "predictor"
        const val KEY_STATE_VERSION = "stateVersion"
        const val KEY_CHARGING_MS = "charging_ms_per_point"
        const val KEY_CHARGING_POINTS = "charging_points"
        const val KEY_DISCHARGING_MS = "discharging_ms_per_point"
        const val KEY_DISCHARGING_POINTS = "discharging_points"
        const val STATE_VERSION = 1

        /** Null when nothing was stored yet or the stored state has another version. */
        fun load(context: Context): PredictorStoredState? {
            val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            if (preferences.getInt(KEY_STATE_VERSION, -1) != STATE_VERSION) return null
            return PredictorStoredState(
                preferences.getFloat(KEY_CHARGING_MS, Float.NaN).toDouble(),
                preferences.getInt(KEY_CHARGING_POINTS, 0),
                preferences.getFloat(KEY_DISCHARGING_MS, Float.NaN).toDouble(),
                preferences.getInt(KEY_DISCHARGING_POINTS, 0),
            )
        }
    }
}
