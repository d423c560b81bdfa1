/*
 * Opens a root shell by starting `su`, installing an EXIT trap that kills the tracked job and its
 * process group, wrapping the process in a libsu Shell and confirming readiness with a
 * token-framed reply. Every exchange then runs through task(), which executes a Shell.Task and
 * rethrows any exception captured inside it. Each command carries a fresh UUID token: the command
 * frame is written, its end marker is read, then an acknowledgement is sent and its marker read
 * back. acquire() must succeed before execute(). close() sets the closed flag under stateLock, so
 * a concurrent acquire destroys its own process. A daemon thread then sends a stop for the active
 * token and force-kills the process.
 */
package codes.swistak.batterymonitor.common

import com.topjohnwu.superuser.Shell
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class RootShellSession : RootSession {
    @Volatile private var process: Process? = null

    @Volatile private var shell: Shell? = null

    @Volatile private var closed = false

    /**
     * Token of the command in flight, empty when idle; close() reads it to address its stop
     * request.
     */
    @Volatile private var activeToken = ""
    /**
     * Guards the closed flag together with publication of process, so an su started while close()
     * runs is destroyed instead of leaked.
     */
    private val stateLock = Any()
    /**
     * Serializes protocol writes with the stop write in close(), which only tries this lock
     * briefly so a stalled write cannot block shutdown.
     */
    private val writeLock = ReentrantLock()

    override fun acquire(): Boolean {
        checkOpen()
        val newProcess =
            try {
                // An su that cannot be started is reported as false, meaning no root, rather than
                // as an error.
                ProcessBuilder("su").redirectErrorStream(true).start()
            } catch (_: IOException) {
                return false
            }
        // Counts every started su process, including ones later destroyed or rejected.
        openCount.incrementAndGet()

        synchronized(stateLock) {
            if (closed) {
                newProcess.destroyForcibly()
                throw IOException("Root session was closed during acquisition")
            }
            process = newProcess
        }
        try {
            // On shell exit, kill the running job and its process group.
            write(
                newProcess.outputStream,
                "set +m\n__bm_job=\n__bm_token=\n" +
                    "trap 'if [ -n \"\$__bm_job\" ]; then kill -KILL \"\$__bm_job\" 2>/dev/null; " +
                    "kill -KILL -- -\"\$__bm_job\" 2>/dev/null; fi' EXIT\n",
            )
        } catch (primaryError: IOException) {
            // Checking the closed flag first reports a failure caused by close() as a closed
            // session rather than as missing root.
            checkOpen()
            // If su exited within 200 ms, the broken write means root was refused, so the result
            // is false; a still-running process makes it a real I/O error.
            if (exitedAfterFailure(newProcess)) {
                return false
            }
            throw primaryError
        }
        val newShell =
            try {
                Shell.Builder.create().setTimeout(10).build(newProcess)
            } catch (primaryError: Exception) {
                checkOpen()
                // The timeout is found by message anywhere in the cause chain and raised as a
                // distinct IOException, so callers can tell it apart from denial.
                if (
                    generateSequence<Throwable>(primaryError) { it.cause }
                        .any { it.message?.contains("Shell check timeout") == true }
                ) {
                    throw IOException("Root shell initialization timed out", primaryError)
                }
                if (exitedAfterFailure(newProcess)) {
                    return false
                }
                throw IOException("Root shell initialization failed", primaryError)
            }
        // Published before the open check so close() can also close the shell.
        shell = newShell
        checkOpen()
        // Root needs both libsu's root check and a readiness frame, prefixed by NUL, the token and
        // a colon, that reports exit code 0.
        return newShell.isRoot &&
            task { input, output ->
                val token = UUID.randomUUID().toString()
                write(input, RootShellProtocol.readiness(token))
                val result =
                    RootShellProtocol.readFrame(
                        output,
                        "\u0000$token:".toByteArray(Charsets.UTF_8),
                    )
                result.exitCode == 0
            }
    }

    override fun execute(command: String): RootCommandResult {
        // NUL is refused because the frames read back are delimited with it, as in the readiness
        // prefix.
        require(!command.contains('\u0000')) { "Shell commands cannot contain NUL" }
        return task { input, output ->
            val token = UUID.randomUUID().toString()
            // Set before the command is written so that close() can still target a command that is
            // only partly sent.
            activeToken = token
            write(input, RootShellProtocol.command(command, token))
            val result = RootShellProtocol.readFrame(output, RootShellProtocol.endMarker(token))
            // The acknowledgement round trip must finish before returning, so the next command
            // starts on a stream with no leftover output.
            write(input, RootShellProtocol.acknowledge(token))
            RootShellProtocol.readUntil(output, RootShellProtocol.ackMarker(token), false)
            checkOpen()
            activeToken = ""
            result
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> task(block: (OutputStream, InputStream) -> T): T {
        checkOpen()
        val sessionShell = shell ?: throw IOException("Root shell was not acquired")
        var result: T? = null
        var failure: Exception? = null
        sessionShell.execTask(
            object : Shell.Task {
                override fun run(input: OutputStream, output: InputStream, error: InputStream) {
                    try {
                        checkOpen()
                        result =
                            block(
                                input,
                                BufferedInputStream(output),
                            )
                    } catch (error: Exception) {
                        failure = error
                    }
                }

                override fun shellDied() {
                    failure = IOException("Root shell died")
                }
            },
        )
        failure?.let { throw it }
        checkOpen()
        // The cast is unchecked because result is only null when block itself returned null.
        return result as T
    }

    private fun write(output: OutputStream, text: String) {
        writeLock.withLock {
            // Rechecked under the lock so nothing is written once close() has marked the session
            // closed.
            checkOpen()
            output.write(text.toByteArray(Charsets.UTF_8))
            output.flush()
        }
    }

    private fun checkOpen() {
        // An interrupted thread is treated like a closed session, which stops work promptly.
        if (closed || Thread.currentThread().isInterrupted) {
            throw IOException("Root session is closed or interrupted")
        }
    }

    /**
     * True when the process ended within 200 ms; an interrupt is restored and turned into an
     * IOException.
     */
    private fun exitedAfterFailure(failedProcess: Process): Boolean =
        try {
            failedProcess.waitFor(200, TimeUnit.MILLISECONDS)
        } catch (interruption: InterruptedException) {
            Thread.currentThread().interrupt()
            throw IOException("Root acquisition was interrupted", interruption)
        }

    /**
     * Calling close() again, or before any su was started, returns at once.
     */
    override fun close() {
        val sessionProcess =
            synchronized(stateLock) {
                if (closed) {
                    return
                }
                closed = true
                process
            } ?: return
        val token = activeToken
        // Ask the shell to stop the active command, then make sure the process is gone.
        val reaper =
            Thread(
                {
                    try {
                        try {
                            // When a write holds the lock for longer than 100 ms, the stop message
                            // is skipped and shutdown relies on killing the process.
                            if (writeLock.tryLock(100, TimeUnit.MILLISECONDS)) {
                                try {
                                    sessionProcess.outputStream.write(
                                        RootShellProtocol.stop(token).toByteArray(Charsets.UTF_8)
                                    )
                                    sessionProcess.outputStream.flush()
                                    sessionProcess.outputStream.close()
                                } finally {
                                    writeLock.unlock()
                                }
                            }
                            // Closing stdin gives the shell EOF and lets its EXIT trap run; if the
                            // shell is still alive after 500 ms, it is killed.
                            if (!sessionProcess.waitFor(500, TimeUnit.MILLISECONDS)) {
                                sessionProcess.destroyForcibly()
                            }
                        } catch (_: Exception) {
                            sessionProcess.destroyForcibly()
                        }
                    } finally {
                        // Force-kill and stream release always run, whatever happened above.
                        sessionProcess.destroyForcibly()
                        runCatching { shell?.close() }
                        runCatching { sessionProcess.inputStream.close() }
                        runCatching { sessionProcess.errorStream.close() }
                    }
                },
                "battery-root-close",
            )
        reaper.isDaemon = true
        reaper.start()
        try {
            // Waits up to 750 ms, about the reaper's 100 and 500 ms waits plus slack, then kills
            // the process anyway while the daemon reaper finishes cleanup.
            reaper.join(750)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } finally {
            sessionProcess.destroyForcibly()
        }
    }

    companion object {
        val openCount = AtomicLong()
    }
}
