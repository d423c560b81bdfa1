/*
 * The general backup: one ZIP archive holding backup.json ({"schemaVersion": 1}), settings.json
 * (the settings backup document), alarms.json (the alarm list) and device.json (the device-data
 * backup). read checks the archive's directory against the entries it met, keeps a settings or
 * alarm part that does not parse as a failed Result, and prepares the device data in a file.
 * restore takes the chosen areas in order and reports a restore that stopped part-way with the
 * areas it did and did not restore.
 */
package codes.swistak.batterymonitor.settings

import android.content.Context
import android.content.SharedPreferences
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.devicebackup.BackupExportOutputStream
import codes.swistak.batterymonitor.devicebackup.BackupImportInputStream
import codes.swistak.batterymonitor.devicebackup.BackupZipInputStream
import codes.swistak.batterymonitor.devicebackup.DeviceDataBackup
import codes.swistak.batterymonitor.devicebackup.GeneralBackupArchive
import codes.swistak.batterymonitor.devicebackup.GeneralBackupRestoreException
import codes.swistak.batterymonitor.devicebackup.LogImportMode
import codes.swistak.batterymonitor.devicebackup.PreparedDeviceDataBackup
import codes.swistak.batterymonitor.settings.backup.SettingsBackupFile
import java.io.File
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes and reads the ZIP general backup and restores from it, in the order read, then preview,
 * then restore. write streams the four entries through a size-capped output. read walks the
 * entries once, rejects repeated or unknown names, and collects each part. preview derives the
 * areas that can be restored. restore runs the chosen areas and wraps a failure into a
 * partial-restore report. The calls share no state, only the archive and preview values passed
 * from one to the next.
 */
internal object GeneralBackup {
    const val SCHEMA_VERSION = 1
    /**
     * 160 MiB (167,772,160 bytes) caps the whole exported archive, and 16 MiB caps each JSON entry
     * read back.
     */
    const val MAX_BYTES = 160 * 1024 * 1024
    const val MAX_JSON_BYTES = 16 * 1024 * 1024
    private const val MANIFEST = "backup.json"
    private const val SETTINGS = "settings.json"
    private const val ALARMS = "alarms.json"
    private const val DEVICE = "device.json"

    fun write(context: Context, preferences: SharedPreferences, output: OutputStream) {
        val defaults = SettingsDefinitions.defaultValues(ContextStringResolver(context))
        // Closing the ZipOutputStream in use finishes the archive's central directory and also
        // closes the capped stream and the caller's output.
        ZipOutputStream(BackupExportOutputStream(output, MAX_BYTES)).use { zip ->
            zip.entry(MANIFEST) { it.write(JSONObject().put("schemaVersion", SCHEMA_VERSION).toString().toByteArray()) }
            zip.entry(SETTINGS) { it.write(SettingsBackupFile.export(preferences, defaults).toString().toByteArray()) }
            zip.entry(ALARMS) { it.write(AlarmBackupFile.alarmsJson(AlarmBackupFile.readSnapshot(context)).toString().toByteArray()) }
            zip.entry(DEVICE) { DeviceDataBackup.write(context, it) }
        }
    }

    private fun ZipOutputStream.entry(name: String, write: (OutputStream) -> Unit) {
        putNextEntry(ZipEntry(name))
        // Writers may close their stream; the archive stays open for the next entry.
        write(object : FilterOutputStream(this) {
            // Block writes are forwarded whole; FilterOutputStream's default would split every
            // array into single-byte writes.
            override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
            override fun close() = flush()
        })
        // The entry is closed only after its writer returns, so the next putNextEntry starts a new
        // entry.
        closeEntry()
    }

    fun read(file: File, logFile: File): GeneralBackupArchive =
        BackupZipInputStream(file.inputStream()).use { raw ->
            val zip = ZipInputStream(raw)
            // Insertion order is kept, and the set is handed to validateDirectory after the loop.
            val names = linkedSetOf<String>()
            var schemaVersion: Int? = null
            var settings: Result<JSONObject>? = null
            var alarms: Result<JSONArray>? = null
            var device: PreparedDeviceDataBackup? = null
            while (true) {
                val entry = zip.nextEntry ?: break
                // A name seen twice makes add return false, and the read fails with
                // IllegalArgumentException.
                require(names.add(entry.name)) { "Repeated backup entry" }
                // Close does nothing so that a reader closing its stream does not close the
                // ZipInputStream and end the loop.
                val entryStream = object : FilterInputStream(zip) {
                    override fun close() = Unit
                }
                when (entry.name) {
                    // The manifest is not wrapped in runCatching: a malformed manifest fails the
                    // whole read, while malformed settings or alarms become failed Results.
                    MANIFEST -> schemaVersion = JSONObject(readText(entryStream)).getInt("schemaVersion")
                    SETTINGS -> settings = runCatching { JSONObject(readText(entryStream)) }
                    ALARMS -> alarms = runCatching { JSONArray(readText(entryStream)) }
                    DEVICE -> device = DeviceDataBackup.read(entryStream, logFile)
                    else -> throw IllegalArgumentException("Unknown backup entry")
                }
            }
            raw.validateDirectory(names)
            // Only the manifest is required; settings, alarms and device stay null when their
            // entries are absent.
            GeneralBackupArchive(requireNotNull(schemaVersion) { "Missing backup manifest" }, settings, alarms, device)
        }

    /**
     * Each JSON entry is limited to MAX_JSON_BYTES and decoded as UTF-8.
     */
    private fun readText(input: InputStream): String =
        String(BackupImportInputStream(input, MAX_JSON_BYTES).readBytes(), Charsets.UTF_8)

    fun preview(context: Context, archive: GeneralBackupArchive): GeneralBackupImportPreview {
        val alarms = archive.alarms?.getOrNull()?.let { alarmDocument(it) }
        // A failure in the alarm preview becomes null, so the alarm area is left out instead of
        // failing the whole preview.
        val alarmPreview = alarms?.let { runCatching { AlarmBackupFile.preview(context, it, AlarmBackupFile.VERSION) }.getOrNull() }
        val available = buildSet {
            if (archive.settings?.isSuccess == true) add(GeneralBackupArea.SETTINGS)
            if (alarmPreview != null) add(GeneralBackupArea.ALARMS)
            if (archive.device?.available?.isNotEmpty() == true) add(GeneralBackupArea.DEVICE_DATA)
        }
        // An archive with no restorable area throws IllegalArgumentException.
        require(available.isNotEmpty()) { "Nothing to restore" }
        // The third value is true when the archive's schema is newer than this code's schema, for
        // example schemaVersion 2 against 1.
        return GeneralBackupImportPreview(
            archive,
            available,
            archive.schemaVersion > SCHEMA_VERSION,
            alarmPreview?.alarmChannelsMayChange == true,
        )
    }

    private fun alarmDocument(alarms: JSONArray) = JSONObject().put("version", AlarmBackupFile.VERSION).put("alarms", alarms)

    fun restore(context: Context, preferences: SharedPreferences, preview: GeneralBackupImportPreview, areas: Set<GeneralBackupArea>) {
        // Areas run in enum declaration order, whatever the set's order, and areas missing from
        // preview.available are dropped.
        val chosen = GeneralBackupArea.entries.filter { it in areas && it in preview.available }
        val restored = mutableListOf<GeneralBackupArea>()
        for (area in chosen) {
            try {
                when (area) {
                    GeneralBackupArea.SETTINGS -> {
                        val editor = preferences.edit()
                        // SETTINGS is available only when the settings part parsed, so getOrThrow
                        // returns the parsed document.
                        SettingsBackupFile.restore(editor, preview.archive.settings!!.getOrThrow())
                        // commit writes synchronously; a false result throws and goes through the
                        // partial-restore handling.
                        check(editor.commit()) { "Could not save the settings" }
                    }
                    GeneralBackupArea.ALARMS -> {
                        val document = alarmDocument(preview.archive.alarms!!.getOrThrow())
                        // The alarm preview is built again at restore time and not taken from the
                        // import preview.
                        AlarmBackupFile.restore(context, AlarmBackupFile.preview(context, document, AlarmBackupFile.VERSION))
                    }
                    GeneralBackupArea.DEVICE_DATA -> {
                        val device = preview.archive.device!!
                        DeviceDataBackup.restore(context, device, device.available, LogImportMode.REPLACE)
                    }
                }
                // An area counts as restored only after its whole branch succeeds.
                restored += area
            } catch (error: Exception) {
                // When the first area fails with an ordinary exception, it is rethrown unchanged.
                // Any later failure, or a GeneralBackupRestoreException, is wrapped. For example,
                // if SETTINGS succeeds and ALARMS fails, restored lists settings and not restored
                // lists alarms plus every later chosen area.
                if (restored.isEmpty() && error !is GeneralBackupRestoreException) throw error
                val none = context.getString(R.string.settings_restore_none)
                // Labels are joined with ", ", and an empty list shows the settings_restore_none
                // string.
                val labels = { list: List<GeneralBackupArea> -> list.joinToString { context.getString(it.label) }.ifEmpty { none } }
                throw GeneralBackupRestoreException(
                    context.getString(R.string.settings_restore_partial, labels(restored), labels(chosen - restored.toSet())),
                    error,
                )
            }
        }
    }
}
