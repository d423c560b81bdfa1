/*
 * The values a history chart can show for a log record, each in its display unit: level in
 * percent, temperature in degrees Celsius, voltage in volts, current in milliamperes, power in
 * watts and remaining charge in milliampere-hours. A missing reading gives null.
 */
package codes.swistak.batterymonitor.logs

enum class HistoryMetric {
    LEVEL,
    TEMPERATURE,
    VOLTAGE,
    CURRENT,
    POWER,
    REMAINING_CHARGE;

    fun value(record: LogRecord): Double? = when (this) {
        LEVEL -> record.charge?.toDouble()
        // Stored in tenths of a degree, so 312 reads as 31.2.
        TEMPERATURE -> record.temperature?.let { it / 10.0 }
        VOLTAGE -> record.voltage?.let { it / 1_000.0 }
        CURRENT -> record.currentMicroAmps?.let { it / 1_000.0 }
        // Millivolts times microamperes, for example 4 000 mV and 500 000 µA give 2 W.
        POWER -> record.voltage?.let { voltage ->
            record.currentMicroAmps?.let { current -> voltage / 1_000.0 * (current / 1_000_000.0) }
        }
        REMAINING_CHARGE -> record.remainingChargeMicroampHours?.let { it / 1_000.0 }
    }
}
