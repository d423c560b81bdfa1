/*
 * Runs an external command with stderr merged into stdout and returns its text, or null on
 * timeout, nonzero exit, interruption, any error or oversized output. The output is drained on a
 * daemon thread so a full pipe cannot stall waitFor. readFully caps what is collected.
 */
package codes.swistak.batterymonitor.common

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

fun runCommand(command: Array<String>, trimOutput: Boolean = true): String? {
    // An already-interrupted caller gets null without starting a process.
    if (Thread.currentThread().isInterrupted) {
        return null
    }
    var process: Process? = null
    var outputThread: Thread? = null
    return try {
        val startedProcess = ProcessBuilder(*command).redirectErrorStream(true).start()
        process = startedProcess
        val output = startedProcess.inputStream
        val outputReader =
            FutureTask(Callable<String?> { output.use { it.readFully() } })
        val readerThread = Thread(outputReader, "battery-command-output")
        outputThread = readerThread
        readerThread.isDaemon = true
        readerThread.start()
        if (!startedProcess.waitFor(10, TimeUnit.SECONDS)) {
            startedProcess.destroyForcibly()
            return null
        }
        if (startedProcess.exitValue() != 0) {
            return null
        }
        // The reader gets one more second after exit; with trimming, blank output becomes null, so
        // "  42\n" yields "42" and "\n" yields null.
        outputReader
            .get(1, TimeUnit.SECONDS)
            ?.run { if (trimOutput) trim().takeIf(String::isNotEmpty) else this }
    } catch (_: InterruptedException) {
        Thread.currentThread().interrupt()
        null
    } catch (_: Exception) {
        null
    } finally {
        // Closing the stream and interrupting the reader keep it from outliving the call.
        process?.destroy()
        runCatching { process?.inputStream?.close() }
        outputThread?.interrupt()
    }
}

/**
 * Reads 4096-byte chunks and returns null once the total would pass 262144 bytes; 64 full chunks
 * fit, and a 65th non-empty read rejects the output. The bytes are decoded as UTF-8 at end of
 * stream.
 */
fun InputStream.readFully(): String? {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(4096)
    while (true) {
        val read = read(buffer)
        if (read == -1) {
            return output.toByteArray().decodeToString()
        }
        if (output.size() + read > 256 * 1024) {
            return null
        }
        output.write(buffer, 0, read)
    }
}
