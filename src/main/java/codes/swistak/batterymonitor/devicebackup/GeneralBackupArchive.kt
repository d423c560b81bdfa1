/*
 * Bundles a backup's schema version with optional sections; settings and alarms hold either parsed
 * JSON or the error from parsing them.
 */
package codes.swistak.batterymonitor.devicebackup

import org.json.JSONArray
import org.json.JSONObject

internal data class GeneralBackupArchive(
    val schemaVersion: Int,
    val settings: Result<JSONObject>?,
    val alarms: Result<JSONArray>?,
    val device: PreparedDeviceDataBackup?,
)
