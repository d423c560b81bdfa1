/*
 * Imports history from a CSV log as LogExport writes it: an optional byte order mark and header
 * line, then one record per line with the fields status, charge, time, temperature, voltage,
 * current and remaining charge, missing values left empty. Any malformed line rejects the whole
 * file, and since all records go in one transaction, nothing is imported then.
 */
package codes.swistak.batterymonitor.devicebackup

import android.content.Context
import android.net.Uri
import codes.swistak.batterymonitor.logs.AutoLogExporter
import codes.swistak.batterymonitor.logs.LogDatabase
import codes.swistak.batterymonitor.logs.LogExport
import codes.swistak.batterymonitor.logs.LogRecord
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

object CsvLogImporter {
    fun <T> withCsvReader(context: Context, uri: Uri, block: (BufferedReader) -> T): T {
        val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Could not open CSV logs")
        return BufferedReader(InputStreamReader(BackupImportInputStream(input), Charsets.UTF_8.newDecoder())).use(block)
    }

    fun importFromReader(context: Context, reader: BufferedReader, mode: LogImportMode) {
        // Replacing removes the current history, which automatic export saves first.
        if (mode == LogImportMode.REPLACE) {
            check(AutoLogExporter.exportBeforeManualLogClearing(context)) { "Automatic export failed; history was retained" }
        }
        val records = reader.lineSequence()
            .mapIndexedNotNull { index, line ->
                val text = if (index == 0) line.removePrefix(LogExport.CSV_MARKER) else line
                if (text.isBlank() || index == 0 && text.trim() == LogExport.CSV_HEADER) null else parseRecord(text)
            }
        LogDatabase(context).use { database ->
            if (mode == LogImportMode.REPLACE) database.replaceAllLogs(records) else database.addLogs(records)
        }
    }

    private fun parseRecord(line: String): LogRecord {
        val fields = line.trim().split(',').map { it.trim() }
        require(fields.size == 7) { "Invalid CSV history record" }
        fun whole(index: Int): Long? = fields[index].takeIf { it.isNotEmpty() }?.let {
            requireNotNull(it.toLongOrNull()) { "Invalid CSV history record" }
        }
        fun int(index: Int): Int? = fields[index].takeIf { it.isNotEmpty() }?.let {
            requireNotNull(it.toIntOrNull()) { "Invalid CSV history record" }
        }
        return LogRecord(
            requireNotNull(int(0)) { "Invalid CSV history record" },
            int(1),
            requireNotNull(whole(2)) { "Invalid CSV history record" },
            int(3),
            int(4),
            whole(5),
            whole(6),
        )
    }
}
