/*
 * The temperature unit setting: the stored temperature_unit value ("celsius" or "fahrenheit") and
 * whether readings in Celsius are converted to Fahrenheit for display. A missing value falls back
 * to the given default (the default_temperature_unit resource), an unknown one to Celsius.
 */
package codes.swistak.batterymonitor.settings

import android.content.SharedPreferences

enum class TemperatureUnit(val preferenceValue: String, val convertToFahrenheit: Boolean) {
    CELSIUS("celsius", false),
    FAHRENHEIT("fahrenheit", true);

    companion object {
        fun fromPreference(value: String?): TemperatureUnit =
            entries.firstOrNull { it.preferenceValue == value } ?: CELSIUS
    }
}

fun SharedPreferences.temperatureUnit(defaultValue: String?): TemperatureUnit =
    TemperatureUnit.fromPreference(getString("temperature_unit", defaultValue))

@JvmName("temperatureUnitOf")
fun temperatureUnit(preferences: SharedPreferences, defaultValue: String?): TemperatureUnit =
    preferences.temperatureUnit(defaultValue)
