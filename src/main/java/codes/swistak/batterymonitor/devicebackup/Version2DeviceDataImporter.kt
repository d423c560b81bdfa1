/*
 * Restores device backup records as written by backup version 2. A history record needs a whole
 * status and time; its other fields may be missing or null. Predictor data from version 2 on must
 * carry the state version the predictor stores now, and is prepared as the bytes DeviceDataBackup
 * restores.
 */
package codes.swistak.batterymonitor.devicebackup

import codes.swistak.batterymonitor.logs.LogRecord
import codes.swistak.batterymonitor.monitoring.PredictorStoredState
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

object Version2DeviceDataImporter {
    fun restoreLog(fields: Map<String, Any?>): LogRecord {
        fun whole(key: String): Long? = when (val value = fields[key]) {
            null -> null
            is Int -> value.toLong()
            is Long -> value
            else -> throw IllegalArgumentException("Invalid history record")
        }
        fun int(key: String): Int? = whole(key)?.let {
            require(it in Int.MIN_VALUE..Int.MAX_VALUE) { "Invalid history record" }
            it.toInt()
        }
        return LogRecord(
            requireNotNull(int("status")) { "Invalid history record" },
            int("charge"),
            requireNotNull(whole("time")) { "Invalid history record" },
            int("temperature"),
            int("voltage"),
            whole("currentMicroAmps"),
            whole("remainingChargeMicroampHours"),
        )
    }

    fun restorePredictor(state: PredictorStoredState, version: Int, stateVersion: Any?): ByteArray {
        if (version >= 2) {
            require(stateVersion == PredictorStoredState.STATE_VERSION) { "Unsupported predictor data version" }
        }
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { output ->
            output.writeDouble(state.chargingMsPerPoint)
            output.writeInt(state.chargingPoints)
            output.writeDouble(state.dischargingMsPerPoint)
            output.writeInt(state.dischargingPoints)
        }
        return bytes.toByteArray()
    }
}
