/*
 * Exports stored battery history to a document, either appending CSV or JSON or writing a whole
 * staged file. A time-and-id watermark in shared preferences is read before the export and moved
 * forward after it. The export runs on the IO dispatcher under the document lock, and the
 * watermark update runs afterwards under its own lock.
 */
package codes.swistak.batterymonitor.logs

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

import codes.swistak.batterymonitor.devicebackup.BackupExportOutputStream
import codes.swistak.batterymonitor.devicebackup.DeviceDataBackup
import codes.swistak.batterymonitor.devicebackup.writeStagedBackupExport

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns the stored id only if after is non-null, equals the stored time exactly, and an id is
 * stored. For example, a stored time of 500 with after 500 gives the id, while after 400 gives
 * null.
 */
internal fun exportWatermarkId(
    preferences: SharedPreferences,
    after: Long?,
    afterKey: String,
    afterIdKey: String
): Long? = after?.takeIf {
    preferences.contains(afterKey) && preferences.getLong(afterKey, 0) == after &&
        preferences.contains(afterIdKey)
}?.let { preferences.getLong(afterIdKey, 0) }

// Only moves the stored watermark forward, ordered by time and then by id.
internal fun saveExportWatermark(
    preferences: SharedPreferences,
    timeKey: String,
    idKey: String,
    key: HistoryKey
) {
    // Missing values read as Long.MIN_VALUE, so when nothing is stored, any key above that minimum
    // is saved.
    val storedTime = preferences.getLong(timeKey, Long.MIN_VALUE)
    if (key.time < storedTime) return
    if (key.time == storedTime && key.id <= preferences.getLong(idKey, Long.MIN_VALUE)) return
    // commit is synchronous and reports failure, which is raised as an exception rather than
    // ignored.
    if (!preferences.edit().putLong(timeKey, key.time).putLong(idKey, key.id).commit()) {
        error("Could not save export watermark")
    }
}

suspend fun exportHistory(context: Context, uri: Uri, request: HistoryExportRequest): Unit = withContext(Dispatchers.IO) {
    LogExport.withDocumentLock(context) {
        val preferences = context.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)
        // The stored watermark id is only used when this export advances it; otherwise the request's.
        val inheritedAfterId = if (request.advanceWatermark)
            exportWatermarkId(preferences, request.after, "last_log_export_time", "last_log_export_id")
        else request.afterId
        val database = LogDatabase(context.applicationContext)
        try {
            var exportedEnd: HistoryKey? = null
            // Every row passed to the callback overwrites exportedEnd. It ends as the key of the
            // last row exported, or stays null if no rows came.
            database.readExportRecords(request.after, request.through, inheritedAfterId) { rows ->
                val records = rows.map { row -> row.record.also { exportedEnd = row.key } }
                if (request.append) when (request.format) {
                    LogExportFormat.CSV -> LogExport.appendCsv(context, uri, records)
                    LogExportFormat.JSON -> LogExport.appendJson(context, uri, records)
                } else writeStagedBackupExport(context, { uri }) { upstream ->
                    when (request.format) {
                        LogExportFormat.CSV -> LogExport.writeCsv(
                            context,
                            BackupExportOutputStream(upstream),
                            records,
                            includeMarker = true
                        )
                        LogExportFormat.JSON -> DeviceDataBackup.writeHistory(context, upstream, records)
                    }
                }
            }
            val end = exportedEnd
            // This is reached only if the export did not throw and produced rows, so a failed or
            // empty export leaves the watermark unchanged.
            if (request.advanceWatermark && end != null) LogExport.withWatermarkLock(context) {
                saveExportWatermark(preferences, "last_log_export_time", "last_log_export_id", end)
            }
        } finally {
            // Released in finally, even when reading or writing throws.
            database.close()
        }
    }
}
