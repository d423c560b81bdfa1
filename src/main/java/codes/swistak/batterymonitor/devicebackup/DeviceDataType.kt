/*
 * The kinds of device-specific data a device backup can hold and restore.
 */
package codes.swistak.batterymonitor.devicebackup

enum class DeviceDataType {
    LOGS,
    PREDICTOR_DATA,
}
