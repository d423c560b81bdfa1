/*
 * Boxed Result values for DeviceBackupReader, which is written in Java and cannot build a
 * kotlin.Result itself.
 */
@file:JvmName("BackupResults")

package codes.swistak.batterymonitor.devicebackup

@JvmName("success")
fun <T> backupSuccess(value: T): Result<T>? = Result.success(value)

@JvmName("failure")
fun <T> backupFailure(error: Throwable): Result<T>? = Result.failure(error)
