/*
 * Writes the preview text to a temporary cache file on the IO dispatcher, then checks
 * readyDiagnosticReport. If it still returns a report, the temporary file is renamed to
 * pendingFile and the save dialog opens with a timestamped file name. pendingFile is the file that
 * saveReport reads when it copies to the chosen Uri. A failed write or rename shows the
 * export-failed toast instead.
 */
package codes.swistak.batterymonitor.ui.diagnostics

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.common.showToast

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportReport(
    pendingFile: File,
    save: ManagedActivityResultLauncher<String, Uri?>,
    context: Context,
    preview: String,
    requestedInclude: Boolean,
    previewState: MutableState<String?>,
    includeState: MutableState<Boolean>,
    currentPreviewState: State<String?>,
) {
    var stagedFile: File? = null
    try {
        val staged = withContext(Dispatchers.IO) {
            runCatching {
                val file = File.createTempFile("diagnostics-report-", ".txt", context.cacheDir)
                // Stored before writing so the finally block also deletes a file whose write threw
                // partway through.
                stagedFile = file
                file.writeText(preview)
            }.isSuccess
        }
        // A null result ends the export without a toast, and the finally block still removes the
        // temporary file.
        if (
            readyDiagnosticReport(
                requestedInclude = requestedInclude,
                previewState = previewState,
                includeState = includeState,
                currentPreviewState = currentPreviewState,
            ) == null
        ) return
        // renameTo returns false rather than throwing. After a successful rename the temporary
        // file no longer exists, so the later delete does nothing.
        if (staged && stagedFile?.renameTo(pendingFile) == true) {
            save.launch("battery_monitor_diagnostics_${System.currentTimeMillis()}.txt")
        } else {
            context.showToast(R.string.diagnostics_export_failed)
        }
    } finally {
        // Runs on every exit, including the early return and coroutine cancellation, so temporary
        // reports don't pile up in the cache directory.
        stagedFile?.delete()
    }
}
