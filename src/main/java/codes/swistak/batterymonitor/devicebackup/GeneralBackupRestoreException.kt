/*
 * Thrown when a restore of several data types failed for some of them after others were already
 * restored; the cause is the first failure.
 */
package codes.swistak.batterymonitor.devicebackup

class GeneralBackupRestoreException(message: String, cause: Throwable) : Exception(message, cause)
