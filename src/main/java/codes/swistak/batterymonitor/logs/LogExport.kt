/*
 * Writes log records as CSV or JSON documents and serializes the work that must not interleave:
 * the document lock keeps two exports from writing one destination at once, and the watermark lock
 * guards the stored export watermarks. Each lock holds a JVM lock and, at its outermost use, a
 * file lock in the app's files directory, so processes of the app exclude each other too.
 */
package codes.swistak.batterymonitor.logs

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.OutputStream
import java.io.RandomAccessFile
import java.util.concurrent.locks.ReentrantLock

object LogExport {
    /** The CSV columns, named like the JSON fields of a device backup. */
    const val CSV_HEADER = "status,charge,time,temperature,voltage,currentMicroAmps,remainingChargeMicroampHours"

    /** A byte order mark, so spreadsheet apps read the file as UTF-8; only a file's start has it. */
    const val CSV_MARKER = "\uFEFF"

    private val documentLock = ReentrantLock()
    private val watermarkLock = ReentrantLock()

    fun <T> withDocumentLock(context: Context, block: () -> T): T =
        withLock(context, documentLock, "log-export-document.lock", block)

    fun <T> withWatermarkLock(context: Context, block: () -> T): T =
        withLock(context, watermarkLock, "log-export-watermark.lock", block)

    private fun <T> withLock(context: Context, lock: ReentrantLock, name: String, block: () -> T): T {
        lock.lock()
        try {
            // A nested use in the same thread already holds the file lock.
            if (lock.holdCount > 1) return block()
            RandomAccessFile(File(context.filesDir, name), "rw").use { file ->
                file.channel.lock().use { return block() }
            }
        } finally {
            lock.unlock()
        }
    }

    /** Appends rows to the document; an empty document first gets the marker and the header. */
    fun appendCsv(context: Context, uri: Uri, records: Sequence<LogRecord>) {
        val empty = context.contentResolver.openInputStream(uri)?.use { it.read() == -1 } ?: true
        val output = context.contentResolver.openOutputStream(uri, "wa")
            ?: throw IllegalStateException("Could not open CSV history")
        output.use { writeCsv(context, it, records, includeMarker = empty) }
    }

    fun appendJson(context: Context, uri: Uri, records: Sequence<LogRecord>) =
        JsonLogAppend.append(context, uri, records)

    /** One line per record; a missing value is an empty field. */
    fun writeCsv(context: Context, output: OutputStream, records: Sequence<LogRecord>, includeMarker: Boolean) {
        val writer = output.bufferedWriter(Charsets.UTF_8)
        if (includeMarker) writer.write("$CSV_MARKER$CSV_HEADER\n")
        records.forEach { record ->
            writer.write(
                listOf(
                    record.status,
                    record.charge,
                    record.time,
                    record.temperature,
                    record.voltage,
                    record.currentMicroAmps,
                    record.remainingChargeMicroampHours,
                ).joinToString(",") { it?.toString().orEmpty() },
            )
            writer.write("\n")
        }
        writer.flush()
    }
}
