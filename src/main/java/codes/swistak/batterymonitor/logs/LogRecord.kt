/*
 * Holds one battery reading: status, charge, time and optional electrical values.
 */
package codes.swistak.batterymonitor.logs

data class LogRecord(val status: Int, val charge: Int?, val time: Long, val temperature: Int?, val voltage: Int?, val currentMicroAmps: Long? = null, val remainingChargeMicroampHours: Long? = null)
