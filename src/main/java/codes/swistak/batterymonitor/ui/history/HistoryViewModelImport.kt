/*
 * Imports battery logs from either a JSON device-data backup or a CSV file and reports the outcome
 * through two references owned by the caller. For JSON, the backup is read into a temporary cache
 * file and rejected if it holds no supported data. Only the logs section is then restored, and the
 * temporary file is deleted either way. Every failure is rethrown, after restoreError receives a
 * user-facing message; partialRestore is set only when the general restore fails.
 */
package codes.swistak.batterymonitor.ui.history

import android.app.Application
import android.net.Uri
import android.util.MalformedJsonException
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.devicebackup.CsvLogImporter
import codes.swistak.batterymonitor.devicebackup.DeviceDataBackup
import codes.swistak.batterymonitor.devicebackup.DeviceDataType
import codes.swistak.batterymonitor.devicebackup.GeneralBackupRestoreException
import codes.swistak.batterymonitor.devicebackup.LogImportMode
import codes.swistak.batterymonitor.logs.LogExportRecoveryException
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.nio.charset.CharacterCodingException
import kotlin.jvm.internal.Ref
import org.json.JSONException

/**
 * restoreError and partialRestore act as out-parameters, because the function returns nothing and
 * passes every handled exception back up.
 */
internal suspend fun HistoryViewModel.importLogs(
    json: Boolean,
    uri: Uri,
    restoreError: Ref.ObjectRef<String?>,
    mode: LogImportMode,
    partialRestore: Ref.BooleanRef,
) {
    val application = getApplication<Application>()
    try {
        if (json) {
            val file = File.createTempFile("history-restore-", ".logs", application.cacheDir)
            try {
                val stream = application.contentResolver.openInputStream(uri)
                    ?: throw IOException("Could not open backup source")
                val backup = try {
                    stream.use { input ->
                        DeviceDataBackup.read(input, file)
                    }
                } catch (exception: Exception) {
                    // Only parse and decoding failures get the invalid-file message here; other
                    // read errors leave restoreError as it was before they are rethrown.
                    if (
                        exception is MalformedJsonException ||
                        exception is EOFException ||
                        exception is CharacterCodingException ||
                        exception is IllegalStateException
                    ) {
                        restoreError.element = application.getString(R.string.invalid_device_data_file)
                    }
                    throw exception
                }
                // The file parsed but held no supported data types. The message is set first so
                // that the IllegalArgumentException handler below keeps it instead of the generic
                // one.
                if (backup.available.isEmpty()) {
                    restoreError.element = application.getString(R.string.device_data_file_empty)
                    throw IllegalArgumentException("No supported device data")
                }
                DeviceDataBackup.restore(application, backup, setOf(DeviceDataType.LOGS), mode)
            } finally {
                // This runs on both success and failure, so the temporary copy never outlives the
                // call.
                file.delete()
            }
        } else {
            CsvLogImporter.withCsvReader(application, uri) { reader ->
                CsvLogImporter.importFromReader(application, reader, mode)
            }
        }
    } catch (exception: LogExportRecoveryException) {
        restoreError.element = exception.message
        throw exception
    } catch (exception: GeneralBackupRestoreException) {
        partialRestore.element = true
        // Builds the partial-restore text, passing the none label and the logs label as its two
        // format arguments.
        restoreError.element = application.getString(
            R.string.settings_restore_partial,
            application.getString(R.string.settings_restore_none),
            application.getString(R.string.device_data_logs),
        )
        throw exception
    } catch (exception: JSONException) {
        restoreError.element = application.getString(R.string.invalid_device_data_file)
        throw exception
    } catch (exception: IllegalArgumentException) {
        // Keeps any message already set, such as the empty-file one, and otherwise picks the
        // invalid-file text that matches the format.
        restoreError.element = restoreError.element ?: application.getString(
            if (json) R.string.invalid_device_data_file else R.string.invalid_csv_logs_file,
        )
        throw exception
    }
}
