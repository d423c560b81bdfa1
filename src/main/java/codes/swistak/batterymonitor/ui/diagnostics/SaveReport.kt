/*
 * Copies pendingFile into the document at uri on the IO dispatcher, then shows a toast for success
 * or failure.
 */
package codes.swistak.batterymonitor.ui.diagnostics

import android.content.Context
import android.net.Uri

import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.common.showToast

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveReport(
    context: Context,
    uri: Uri,
    pendingFile: File,
) {
    val saved = withContext(Dispatchers.IO) {
        runCatching {
            // requireNotNull turns a null stream from the resolver into an exception, so it counts
            // as a failure like any copy error.
            requireNotNull(context.contentResolver.openOutputStream(uri)).use { output ->
                pendingFile.inputStream().use { input -> input.copyTo(output) }
            }
        }.isSuccess
    }
    context.showToast(
        if (saved) R.string.diagnostics_exported else R.string.diagnostics_export_failed,
    )
}
