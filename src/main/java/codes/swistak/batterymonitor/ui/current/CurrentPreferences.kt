/*
 * Immutable snapshot of the display, refresh, prediction, logging and access settings used by the
 * current-reading UI. As a data class, it compares by value.
 */
package codes.swistak.batterymonitor.ui.current

import android.content.SharedPreferences
import codes.swistak.batterymonitor.settings.LongDurationFormat
import codes.swistak.batterymonitor.settings.temperatureUnit

internal data class CurrentPreferences(
    val showRemainingCharge: Boolean,
    val preferAverageCurrent: Boolean,
    val currentRefreshMillis: Long,
    val currentMultiplier: Int,
    val fahrenheit: Boolean,
    val longDurationFormat: LongDurationFormat,
    val predictionMethod: String,
    val loggingEnabled: Boolean,
    val usePrivilegedAccess: Boolean
)

/**
 * Each key falls back to its default when it is missing or fails to parse. The refresh interval is
 * stored as a string of seconds, clamped to 1..3600 and then converted to milliseconds: "0" gives
 * 1000, "abc" gives 2000 and "7200" gives 3600000. The multiplier falls back to 1 but is not
 * clamped, and the temperature flag comes from temperatureUnit, which falls back to the unit given
 * (the default_temperature_unit resource).
 */
internal fun SharedPreferences.currentPreferences(fallbackTemperatureUnit: String): CurrentPreferences = CurrentPreferences(
    showRemainingCharge = getBoolean("show_remaining_charge", true),
    preferAverageCurrent = getBoolean("prefer_average_battery_current", false),
    currentRefreshMillis = (getString("battery_current_refresh_interval", "2")?.toLongOrNull() ?: 2L).coerceIn(1L, 3600L) * 1000L,
    currentMultiplier = getString("battery_current_multiplier", "1")?.toIntOrNull() ?: 1,
    usePrivilegedAccess = getBoolean("use_privileged_access", false),
    fahrenheit = temperatureUnit(fallbackTemperatureUnit).convertToFahrenheit,
    longDurationFormat = LongDurationFormat.fromPreference(getString("long_duration_format", null)),
    predictionMethod = getString("prediction_type", "-3") ?: "-3",
    loggingEnabled = getBoolean("enable_logging", true),
)
