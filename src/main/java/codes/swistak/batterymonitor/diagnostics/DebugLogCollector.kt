/*
 * Copies this process's log output (logcat of its own pid) into the rolling DebugLogFiles while
 * the debug-logging preference is on. sync starts or stops the reader thread to match the
 * preference; the files stay until cleared and feed the diagnostics report.
 */
package codes.swistak.batterymonitor.diagnostics

import android.content.Context
import android.os.Process
import java.io.File
import java.io.IOException

object DebugLogCollector {
    private var reader: Thread? = null
    private var logcat: java.lang.Process? = null

    /** Only the app's main process collects; helper processes (":suffix") do not. */
    fun shouldStartInProcess(processName: String?): Boolean = processName?.contains(':') != true

    fun files(context: Context): DebugLogFiles =
        DebugLogFiles(File(File(context.applicationContext.filesDir, "debug"), "debug.log"))

    @Synchronized
    fun sync(context: Context, enabled: Boolean) {
        if (enabled == (reader != null)) return
        if (!enabled) {
            stop()
            return
        }
        val files = files(context)
        val thread = Thread({ collect(files) }, "debug-log-collector").apply { isDaemon = true }
        reader = thread
        thread.start()
    }

    @Synchronized
    private fun stop() {
        reader?.interrupt()
        reader = null
        logcat?.destroy()
        logcat = null
    }

    private fun collect(files: DebugLogFiles) {
        val process = try {
            ProcessBuilder("logcat", "-v", "threadtime", "--pid=${Process.myPid()}")
                .redirectErrorStream(true)
                .start()
        } catch (error: IOException) {
            files.append("Debug log collection unavailable: ${error.message}")
            synchronized(this) { if (reader === Thread.currentThread()) reader = null }
            return
        }
        synchronized(this) { logcat = process }
        try {
            process.inputStream.bufferedReader().useLines { lines ->
                for (line in lines) {
                    if (Thread.currentThread().isInterrupted) break
                    files.append(line)
                }
            }
        } catch (_: IOException) {
            // The stream closes when collection is stopped.
        } finally {
            process.destroy()
            synchronized(this) {
                if (reader === Thread.currentThread()) reader = null
                if (logcat === process) logcat = null
            }
        }
    }
}
