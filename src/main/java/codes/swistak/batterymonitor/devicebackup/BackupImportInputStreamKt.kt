/*
 * Runs write against a buffered stream on a temp file in the cache directory, then copies that
 * file into the destination opened in truncate mode ("wt"), and always deletes the temp file
 * afterwards.
 */
@file:JvmName("BackupImportInputStreamKt")

package codes.swistak.batterymonitor.devicebackup

import android.content.Context
import android.net.Uri
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

fun writeStagedBackupExport(
    context: Context,
    getDestination: () -> Uri,
    write: (OutputStream) -> Unit,
) {
    // Write to a temporary file first so a failed export never truncates the destination.
    val staged = File.createTempFile("backup-export-", ".tmp", context.cacheDir)
    try {
        // use closes the buffered stream before the copy, so all buffered bytes are in the file
        // when it is read back.
        BufferedOutputStream(FileOutputStream(staged), 8192).use(write)
        // getDestination is only called once write has finished without throwing; a null stream
        // from the resolver becomes IOException.
        context.contentResolver.openOutputStream(getDestination(), "wt")?.use { output ->
            FileInputStream(staged).use { input -> input.copyTo(output) }
        } ?: throw IOException("Could not open backup destination")
    } finally {
        staged.delete()
    }
}
