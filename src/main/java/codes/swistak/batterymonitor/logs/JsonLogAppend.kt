/*
 * Appends log records to a JSON history document without losing its earlier contents. The
 * destination is copied into a private recovery directory, a merged file is prepared from that
 * copy, the copy becomes an .original backup, and the prepared file then overwrites the
 * destination. The files share a key from exportRecoveryKey, so a backup left by an interrupted
 * run is restored on the next call before anything new is read.
 */
package codes.swistak.batterymonitor.logs

import android.content.Context
import android.net.Uri
import android.util.Log
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.devicebackup.BackupImportInputStream
import codes.swistak.batterymonitor.devicebackup.DeviceDataBackup
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

object JsonLogAppend {
    fun append(context: Context, uri: Uri, newLogs: Sequence<LogRecord>) {
        // Mode "wt" truncates the destination, so a shorter source leaves no old bytes behind.
        fun replace(context: Context, uri: Uri, source: File) {
            val output = context.contentResolver.openOutputStream(uri, "wt") ?: throw IllegalStateException("Could not replace JSON history")
            output.use { FileInputStream(source).use { input -> input.copyTo(output) } }
        }

        // Never returns; the file stays in place and its name goes into the user-facing message.
        fun recoveryFailure(file: File, uri: Uri, context: Context, error: Exception): Nothing {
            Log.e("LogExport", "Original JSON retained at $file for $uri", error)
            throw LogExportRecoveryException(context.getString(R.string.log_export_recovery_required, file.name), error)
        }

        val recoveryDir = File(context.filesDir, "export-recovery")
        if (!recoveryDir.isDirectory && !recoveryDir.mkdirs()) throw IllegalStateException("Could not create export recovery directory")
        // There is one hashed name per destination, so repeated calls for the same URI find the
        // same working files.
        val key = exportRecoveryKey(uri)
        val originalBackup = File(recoveryDir, "$key.original")
        val uriRecord = File(recoveryDir, "$key.uri")
        val input = File(recoveryDir, "$key.read")
        val prepared = File(recoveryDir, "$key.prepared")
        // A leftover original means an earlier replacement was interrupted; restore it first.
        if (originalBackup.exists()) {
            try {
                replace(context, uri, originalBackup)
                if (!originalBackup.delete()) throw IllegalStateException("Could not finish JSON history recovery")
                uriRecord.delete()
            } catch (error: Exception) { recoveryFailure(originalBackup, uri, context, error) }
        }
        try {
            try {
                context.contentResolver.openInputStream(uri)?.use { source ->
                    FileOutputStream(input).use { output ->
                        BackupImportInputStream(source, 100 * 1024 * 1024).use { it.copyTo(output) }
                        output.fd.sync()
                    }
                } ?: throw IllegalStateException("Could not read JSON history")
                val accepted = FileOutputStream(prepared).use { output ->
                    DeviceDataBackup.prepareLogsAppend(input, output, newLogs, 100 * 1024 * 1024).also { if (it) output.fd.sync() }
                }
                // When prepareLogsAppend declines, the destination stays untouched, and finally
                // still removes the temporary files.
                if (!accepted) return
            } catch (error: Exception) {
                Log.w("LogExport", "Rejected JSON append destination $uri", error)
                throw IllegalArgumentException(context.getString(R.string.log_json_append_invalid), error)
            }
            // Keep the original contents until the prepared file has fully replaced the destination.
            FileOutputStream(uriRecord).use { it.write(uri.toString().toByteArray(Charsets.UTF_8)); it.fd.sync() }
            // The read copy becomes the backup, so input.delete() in finally then has nothing left
            // to remove.
            if (!input.renameTo(originalBackup)) throw IllegalStateException("Could not preserve JSON history")
            try {
                replace(context, uri, prepared)
            } catch (error: Exception) {
                // A failed write puts the original back; if that also fails, both errors are kept
                // and the backup stays for the next call to restore.
                try { replace(context, uri, originalBackup); if (!originalBackup.delete()) throw IllegalStateException("Could not finish JSON history recovery"); uriRecord.delete() } catch (cause: Exception) { error.addSuppressed(cause); recoveryFailure(originalBackup, uri, context, error) }
                throw error
            }
            if (!originalBackup.delete()) recoveryFailure(originalBackup, uri, context, IllegalStateException("Could not finish JSON history replacement"))
            uriRecord.delete()
        } finally {
            input.delete(); prepared.delete()
        }
    }
}
