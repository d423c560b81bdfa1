/*
 * Holds the outcome for each type in a prepared device backup, where a null field means that type
 * is absent.
 */
package codes.swistak.batterymonitor.devicebackup

/** [available] lists the present data types; [watermark] is not counted among them. */
internal data class PreparedDeviceDataBackup(
    val version: Int,
    val logs: Result<PreparedBackupLogs>?,
    val watermark: Result<Watermark?>?,
    val predictor: Result<ByteArray?>?,
) {
    /**
     * A failed Result still counts as available.
     */
    val available = buildSet {
        if (logs != null) add(DeviceDataType.LOGS)
        if (predictor != null) add(DeviceDataType.PREDICTOR_DATA)
    }
}
