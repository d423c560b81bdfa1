/*
 * Reads, writes and restores device-data backups: one JSON object with a version, the history
 * records under "logs", optionally the last log export time and the predictor's stored state.
 * Reading prepares the records in a binary file (DeviceBackupReader) so a restore can write them
 * in one database transaction. A JSON history export is a device-data backup holding only logs,
 * so it can be imported back and appended to.
 */
package codes.swistak.batterymonitor.devicebackup

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import codes.swistak.batterymonitor.logs.AutoLogExporter
import codes.swistak.batterymonitor.logs.LogDatabase
import codes.swistak.batterymonitor.logs.LogExport
import codes.swistak.batterymonitor.logs.LogRecord
import codes.swistak.batterymonitor.monitoring.PredictorStoredState
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import org.json.JSONTokener

object DeviceDataBackup {
    private const val VERSION = 2

    /** Throws on bad structure; problems of single sections come back as failed Results. */
    internal fun read(input: InputStream, logFile: File): PreparedDeviceDataBackup =
        DeviceBackupReader.INSTANCE.read(
            InputStreamReader(BackupImportInputStream(input), Charsets.UTF_8.newDecoder()),
            logFile,
        )

    /**
     * Restores the requested types the backup holds, logs first. When one fails after another was
     * restored, the failure comes as a GeneralBackupRestoreException.
     */
    internal fun restore(context: Context, backup: PreparedDeviceDataBackup, types: Set<DeviceDataType>, mode: LogImportMode) {
        var restored = false
        for (type in DeviceDataType.entries.filter { it in types && it in backup.available }) {
            try {
                when (type) {
                    DeviceDataType.LOGS -> restoreLogs(context, backup, mode)
                    DeviceDataType.PREDICTOR_DATA -> restorePredictor(context, requireNotNull(backup.predictor).getOrThrow())
                }
                restored = true
            } catch (error: Exception) {
                if (!restored) throw error
                throw GeneralBackupRestoreException("Device data was restored only in part", error)
            }
        }
    }

    private fun restoreLogs(context: Context, backup: PreparedDeviceDataBackup, mode: LogImportMode) {
        val logs = requireNotNull(backup.logs).getOrThrow()
        logs.validate()
        // Replacing removes the current history, which automatic export saves first.
        if (mode == LogImportMode.REPLACE) {
            check(AutoLogExporter.exportBeforeManualLogClearing(context)) { "Automatic export failed; history was retained" }
        }
        LogDatabase(context).use { database ->
            logs.read { records ->
                if (mode == LogImportMode.REPLACE) database.replaceAllLogs(records) else database.addLogs(records)
            }
        }
        // The replaced history was exported up to the backup's export time.
        val watermark = backup.watermark?.getOrNull()
        if (mode == LogImportMode.REPLACE && watermark != null) LogExport.withWatermarkLock(context) {
            context.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE).edit()
                .putLong("last_log_export_time", watermark)
                .remove("last_log_export_id")
                .commit()
        }
    }

    private fun restorePredictor(context: Context, bytes: ByteArray?) {
        bytes ?: return
        DataInputStream(bytes.inputStream()).use { input ->
            PredictorStoredState(input.readDouble(), input.readInt(), input.readDouble(), input.readInt())
        }.save(context)
    }

    /** Writes a backup holding the given records as its history. */
    fun writeHistory(context: Context, output: OutputStream, records: Sequence<LogRecord>) =
        writeHistory(BackupExportOutputStream(output), records)

    /**
     * Writes the whole device data: the history, the last log export time and the predictor's
     * stored state. Rates the predictor has not learned yet are left out.
     */
    fun write(context: Context, output: OutputStream) {
        val preferences = context.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)
        val lastExport = if (preferences.contains("last_log_export_time")) preferences.getLong("last_log_export_time", 0L) else null
        val predictor = PredictorStoredState.load(context)
        LogDatabase(context).use { database ->
            database.readLogRecords { records ->
                writeHistory(BackupExportOutputStream(output), records) {
                    lastExport?.let { name("lastLogExportTime").value(it) }
                    predictor?.let { state ->
                        name("predictor").beginObject()
                        name("stateVersion").value(PredictorStoredState.STATE_VERSION.toLong())
                        state.chargingMsPerPoint.takeIf { it.isFinite() }?.let { name("chargingMsPerPoint").value(it) }
                        name("chargingPoints").value(state.chargingPoints.toLong())
                        state.dischargingMsPerPoint.takeIf { it.isFinite() }?.let { name("dischargingMsPerPoint").value(it) }
                        name("dischargingPoints").value(state.dischargingPoints.toLong())
                        endObject()
                    }
                }
            }
        }
    }

    private fun writeHistory(output: BackupExportOutputStream, records: Sequence<LogRecord>, extra: JsonWriter.() -> Unit = {}) {
        val writer = JsonWriter(OutputStreamWriter(output, Charsets.UTF_8))
        writer.beginObject()
        writer.name("version").value(VERSION.toLong())
        writer.extra()
        writer.name("logs").beginArray()
        records.forEach { writer.writeRecord(it) }
        writer.endArray()
        writer.endObject()
        writer.flush()
    }

    /**
     * Writes to output the backup in input with newLogs added to its history, within maxBytes. An
     * empty input becomes a new backup. Returns false, writing nothing, when there is nothing to
     * add; an input that is no device-data backup with a valid history is rejected.
     */
    fun prepareLogsAppend(input: File, output: OutputStream, newLogs: Sequence<LogRecord>, maxBytes: Int): Boolean {
        // The records are read once, so one iterator serves both the check and the writing.
        val additions = newLogs.iterator()
        if (input.length() == 0L) {
            writeHistory(BackupExportOutputStream(output, maxBytes), additions.asSequence())
            return true
        }
        val check = File(input.path + ".logs")
        try {
            input.inputStream().use { source ->
                val backup = read(source, check)
                requireNotNull(backup.logs) { "No history in JSON document" }.getOrThrow()
            }
        } finally {
            check.delete()
        }
        if (!additions.hasNext()) return false
        val reader = JsonReader(InputStreamReader(input.inputStream(), Charsets.UTF_8))
        val writer = JsonWriter(OutputStreamWriter(BackupExportOutputStream(output, maxBytes), Charsets.UTF_8))
        reader.use {
            var appended = false
            reader.beginObject()
            writer.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                writer.name(name)
                if (name == "logs" && !appended) {
                    writer.beginArray()
                    if (reader.peek() == JsonToken.NULL) reader.nextNull() else {
                        reader.beginArray()
                        while (reader.hasNext()) copyValue(reader, writer)
                        reader.endArray()
                    }
                    additions.forEach { writer.writeRecord(it) }
                    writer.endArray()
                    appended = true
                } else {
                    copyValue(reader, writer)
                }
            }
            reader.endObject()
            writer.endObject()
        }
        writer.flush()
        return true
    }

    private fun copyValue(reader: JsonReader, writer: JsonWriter) {
        when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> {
                reader.beginObject()
                writer.beginObject()
                while (reader.hasNext()) {
                    writer.name(reader.nextName())
                    copyValue(reader, writer)
                }
                reader.endObject()
                writer.endObject()
            }
            JsonToken.BEGIN_ARRAY -> {
                reader.beginArray()
                writer.beginArray()
                while (reader.hasNext()) copyValue(reader, writer)
                reader.endArray()
                writer.endArray()
            }
            JsonToken.NUMBER -> writer.value(JSONTokener(reader.nextString()).nextValue() as Number)
            JsonToken.STRING -> writer.value(reader.nextString())
            JsonToken.BOOLEAN -> writer.value(reader.nextBoolean())
            JsonToken.NULL -> {
                reader.nextNull()
                writer.nullValue()
            }
            else -> throw IllegalArgumentException("Invalid backup JSON value")
        }
    }

    private fun JsonWriter.writeRecord(record: LogRecord) {
        beginObject()
        name("status").value(record.status.toLong())
        record.charge?.let { name("charge").value(it.toLong()) }
        name("time").value(record.time)
        record.temperature?.let { name("temperature").value(it.toLong()) }
        record.voltage?.let { name("voltage").value(it.toLong()) }
        record.currentMicroAmps?.let { name("currentMicroAmps").value(it) }
        record.remainingChargeMicroampHours?.let { name("remainingChargeMicroampHours").value(it) }
        endObject()
    }
}
