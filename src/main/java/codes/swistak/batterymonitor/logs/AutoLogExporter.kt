/*
 * Runs the automatic log export into the document chosen in settings. Append mode writes the rows
 * after the automatic watermark; replace mode rewrites the document with the whole history. The
 * automatic watermark (last_auto_log_export_time and _id) moves to the last exported row only after
 * the export succeeded, so a failed run is repeated from the same place.
 */
package codes.swistak.batterymonitor.logs

import android.content.Context
import android.util.Log
import androidx.core.net.toUri
import kotlinx.coroutines.runBlocking

object AutoLogExporter {
    private fun preferences(context: Context) =
        context.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)

    /** The document automatic export writes to, or null while automatic export is off. */
    fun destination(context: Context): String? =
        preferences(context).getString("auto_log_export_directory", null)?.takeIf { it.isNotBlank() }

    /** With createWhenEmpty false, a run that has no new rows leaves the document untouched. */
    fun exportInMainProcess(context: Context, createWhenEmpty: Boolean) {
        val uri = destination(context)?.toUri() ?: return
        val preferences = preferences(context)
        val format = if (preferences.getString("auto_log_export_format", "csv") == "json") {
            LogExportFormat.JSON
        } else {
            LogExportFormat.CSV
        }
        val append = preferences.getString("auto_log_export_mode", "append") != "replace"
        val through = System.currentTimeMillis()
        val after = if (append) {
            preferences.getLong("last_auto_log_export_time", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }
        } else {
            null
        }
        val afterId = exportWatermarkId(preferences, after, "last_auto_log_export_time", "last_auto_log_export_id")
        val end = LogDatabase(context.applicationContext).use { database ->
            database.readExportRecords(after, through, afterId) { rows -> rows.lastOrNull()?.key }
        }
        if (end == null && !createWhenEmpty) return
        runBlocking {
            exportHistory(context, uri, HistoryExportRequest(after, end?.time ?: through, format, append, advanceWatermark = false, afterId = afterId))
        }
        if (end != null) LogExport.withWatermarkLock(context) {
            saveExportWatermark(preferences, "last_auto_log_export_time", "last_auto_log_export_id", end)
        }
    }

    /**
     * Exports the history that a manual clearing is about to remove. True when automatic export is
     * off or the export succeeded; a failure that needs the user's action is thrown.
     */
    fun exportBeforeManualLogClearing(context: Context): Boolean {
        if (destination(context) == null) return true
        return try {
            AutoLogExportProvider.export(context, createWhenEmpty = false)
            true
        } catch (error: LogExportRecoveryException) {
            throw error
        } catch (error: Exception) {
            Log.w("LogExport", "Automatic export before clearing history failed", error)
            false
        }
    }
}
