/*
 * Round-trips the history through export and import. CSV goes back in through CsvLogImporter and
 * JSON through DeviceDataBackup read and restore. The tests also cover appending to an existing
 * JSON export, rejecting a malformed CSV with rollback, refusing a non-JSON append target, and a
 * full device backup. That backup must restore the log, the predictor state and the export
 * watermark. Every test seeds the same three records and reads them back with stored().
 */
package codes.swistak.batterymonitor.logs

import android.app.Application
import android.content.Context
import android.net.Uri
import codes.swistak.batterymonitor.devicebackup.CsvLogImporter
import codes.swistak.batterymonitor.devicebackup.DeviceDataBackup
import codes.swistak.batterymonitor.devicebackup.DeviceDataType
import codes.swistak.batterymonitor.devicebackup.LogImportMode
import codes.swistak.batterymonitor.devicebackup.PredictorBackupReader
import codes.swistak.batterymonitor.monitoring.PredictorStoredState
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LogExportRoundTripTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The second record has null charge, temperature and voltage, and only the first carries
     * current and remaining charge, so nulls must survive each round trip.
     */
    private val records = listOf(
        LogRecord(12, 50, 1_000L, 250, 4_000, -300_000L, 2_000_000L),
        LogRecord(-1, null, 2_000L, null, null),
        LogRecord(21, 51, 3_000L, 251, 4_010),
    )

    private fun stored() = LogDatabase(context).use { database -> database.readLogRecords { it.toList() } }

    /**
     * JSON goes through the device-backup path. read prepares the records in a scratch file, and
     * restore applies only the LOGS type in the given mode.
     */
    private fun importJson(file: File, mode: LogImportMode) {
        val prepared = File(context.cacheDir, "prepared.logs")
        val backup = file.inputStream().use { DeviceDataBackup.read(it, prepared) }
        DeviceDataBackup.restore(context, backup, setOf(DeviceDataType.LOGS), mode)
    }

    @Test
    fun exportedCsvAndJsonImportBackIntoTheDatabase() = runBlocking {
        LogDatabase(context).use { it.addLogs(records.asSequence()) }
        for (format in LogExportFormat.entries) {
            val file = File(context.cacheDir, "history.${format.name.lowercase()}")
            // append = false writes a fresh file. advanceWatermark = true moves
            // last_log_export_time to the newest exported time, 3_000, which is checked after the
            // loop.
            exportHistory(context, Uri.fromFile(file), HistoryExportRequest(null, 5_000L, format, append = false, advanceWatermark = true))
            // The log is emptied before each import, so the equality below can only come from the
            // file.
            LogDatabase(context).use { it.deleteHistory(null) }
            if (format == LogExportFormat.CSV) {
                CsvLogImporter.withCsvReader(context, Uri.fromFile(file)) {
                    CsvLogImporter.importFromReader(context, it, LogImportMode.REPLACE)
                }
            } else {
                importJson(file, LogImportMode.REPLACE)
            }
            assertEquals(records, stored())
        }
        val preferences = context.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)
        assertEquals(3_000L, preferences.getLong("last_log_export_time", 0L))

        // Appending to the JSON export keeps its records; importing it adds them to the log.
        val json = File(context.cacheDir, "history.json")
        val added = LogRecord(2, 52, 4_000L, 252, 4_020)
        LogExport.appendJson(context, Uri.fromFile(json), sequenceOf(added))
        // Deleting 2_000 to 5_000 leaves only the first record. The appending import then adds all
        // four JSON records, so the first record is stored twice.
        LogDatabase(context).use { it.deleteHistory(HistoryRangeState(2_000L, 5_000L)) }
        importJson(json, LogImportMode.APPEND)
        // sortedBy is stable, so the two copies of the first record stay adjacent and equal.
        assertEquals(listOf(records[0], records[0]) + records.drop(1) + added, stored().sortedBy { it.time })
    }

    @Test
    fun malformedImportsAndAppendTargetsAreRejected() {
        LogDatabase(context).use { it.addLogs(records.asSequence()) }
        // No header; the first row is valid, and the second has a non-numeric charge.
        val csv = File(context.cacheDir, "bad.csv").apply { writeText("12,50,1000,250,4000,,\n12,fifty,2000,,,,\n") }
        assertThrows(IllegalArgumentException::class.java) {
            CsvLogImporter.withCsvReader(context, Uri.fromFile(csv)) {
                CsvLogImporter.importFromReader(context, it, LogImportMode.REPLACE)
            }
        }
        // The failed import rolled back, so the history is as it was.
        assertEquals(records, stored())
        // A CSV file is rejected as an append target, with the app's localized message.
        val error = assertThrows(IllegalArgumentException::class.java) {
            LogExport.appendJson(context, Uri.fromFile(csv), records.asSequence())
        }
        assertEquals(context.getString(codes.swistak.batterymonitor.R.string.log_json_append_invalid), error.message)
    }

    @Test
    fun deviceDataBackupRestoresHistoryPredictorAndExportTime() {
        LogDatabase(context).use { it.addLogs(records.asSequence()) }
        val predictor = PredictorStoredState(36_000.0, 40, Double.NaN, 0)
        predictor.save(context)
        val preferences = context.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)
        // The watermark at backup time is 2_000. Afterwards it is changed to 9_000 and an id is
        // added, and the restore must undo both.
        preferences.edit().putLong("last_log_export_time", 2_000L).commit()
        val file = File(context.cacheDir, "device.json")
        file.outputStream().use { DeviceDataBackup.write(context, it) }

        LogDatabase(context).use { it.deleteHistory(null) }
        PredictorStoredState(1.0, 1, 1.0, 1).save(context)
        preferences.edit().putLong("last_log_export_time", 9_000L).putLong("last_log_export_id", 9L).commit()
        val backup = file.inputStream().use { DeviceDataBackup.read(it, File(context.cacheDir, "prepared.logs")) }
        // backup.available restores every data type the file holds.
        DeviceDataBackup.restore(context, backup, backup.available, LogImportMode.REPLACE)

        assertEquals(records, stored())
        assertEquals(predictor, PredictorStoredState.load(context))
        assertEquals(2_000L to false, preferences.getLong("last_log_export_time", 0L) to preferences.contains("last_log_export_id"))
        // The predictor state can also be read straight from the app's data directory.
        assertEquals(predictor, PredictorBackupReader.read(java.io.File(context.applicationInfo.dataDir)))
    }
}
