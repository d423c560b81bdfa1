/*
 * Stand-in for the root-shell library com.topjohnwu.superuser (libsu), which is not served: only
 * the members the app calls. Builder.build wraps an already started shell process, checks within
 * the timeout that it answers, and asks it for its uid (isRoot is uid 0). execTask hands the
 * process's stdin, stdout and stderr to one Task at a time, or calls shellDied when the process
 * has ended. close destroys the process.
 */
package com.topjohnwu.superuser

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

abstract class Shell : Closeable {
    /** True when the shell runs as uid 0. */
    abstract val isRoot: Boolean

    /** Runs [task] on the shell's streams; tasks never overlap. */
    abstract fun execTask(task: Task)

    interface Task {
        @Throws(IOException::class)
        fun run(stdin: OutputStream, stdout: InputStream, stderr: InputStream)

        fun shellDied()
    }

    class Builder private constructor() {
        private var timeoutSeconds = 20L

        fun setTimeout(seconds: Long): Builder = apply { timeoutSeconds = seconds }

        fun build(process: Process): Shell = ProcessShell(process, timeoutSeconds)

        companion object {
            @JvmStatic
            fun create(): Builder = Builder()
        }
    }
}

private class ProcessShell(private val process: Process, timeoutSeconds: Long) : Shell() {
    private val lock = Any()
    override val isRoot: Boolean

    init {
        // The check command's answer is read byte by byte, so nothing after its line is consumed
        // from stdout.
        val uid = try {
            val check = FutureTask {
                val stdin = process.outputStream
                stdin.write("echo SHELL_CHECK; id -u\n".toByteArray())
                stdin.flush()
                if (readLine(process.inputStream) != "SHELL_CHECK") throw IOException("Unexpected shell answer")
                readLine(process.inputStream)
            }
            Thread(check, "shell-check").apply { isDaemon = true }.start()
            check.get(timeoutSeconds, TimeUnit.SECONDS)
        } catch (timeout: TimeoutException) {
            process.destroy()
            throw IOException("Shell check timeout", timeout)
        } catch (failure: ExecutionException) {
            throw IOException("Created process is not a shell", failure.cause)
        }
        isRoot = uid?.trim() == "0"
    }

    override fun execTask(task: Task) {
        synchronized(lock) {
            if (!process.isAlive) {
                task.shellDied()
                return
            }
            task.run(process.outputStream, process.inputStream, process.errorStream)
        }
    }

    override fun close() {
        process.destroy()
    }

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val value = input.read()
            if (value == -1) return if (line.isEmpty()) null else line.toString()
            if (value == '\n'.code) return line.toString()
            line.append(value.toChar())
        }
    }
}
