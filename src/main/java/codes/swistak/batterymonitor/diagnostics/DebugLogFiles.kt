/*
 * Keeps a two-file rolling debug log: append writes UTF-8 lines to the active file and moves it to
 * the .1 sibling when the next line would pass segmentBytes, while appendTo copies the newest
 * lines of both into a report. Every method synchronizes on the instance.
 */
package codes.swistak.batterymonitor.diagnostics

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import kotlin.math.min

class DebugLogFiles(@JvmField val active: File, @JvmField val segmentBytes: Long = 256 * 1024L * 10) {
	@JvmField val previous = active.resolveSibling("${active.name}.1")
	@JvmField val trimmed = active.resolveSibling("${active.name}.trimmed")

	@Synchronized
	fun append(entry: String) {
		val bytes = (entry + '\n').toByteArray(Charsets.UTF_8)
		if (bytes.size > segmentBytes) return
		active.parentFile?.mkdirs()
		// An active file already over the cap is first cut to its last segmentBytes bytes through
		// the trimmed sibling.
		if (active.length() > segmentBytes) {
			FileOutputStream(trimmed).use { output ->
				if (segmentBytes != 0L && active.isFile) {
					FileInputStream(active).use { input ->
						val skip = (input.channel.size() - segmentBytes).coerceAtLeast(0)
						// Starting one byte before the cut means that a cut landing right after a
						// newline keeps that whole line.
						if (skip > 0) input.channel.position(skip - 1)
						val stream = skip > 0
						BufferedInputStream(input, 8192).use { buffered ->
							// Drop the partial line at the cut point
							if (stream) while (true) {
								val value = buffered.read()
								if (value == -1 || value == '\n'.code) break
							}
							buffered.copyTo(output)
						}
					}
				}
			}
			if (!trimmed.renameTo(active)) throw IOException("Could not trim debug log")
		}
		// For example, with a cap of 100, an active file of 95 bytes and a 10-byte entry, the
		// active file becomes the .1 file and the entry starts a new one.
		if (active.length() + bytes.size > segmentBytes && !active.renameTo(previous)) {
			throw IOException("Could not rotate debug log")
		}
		FileOutputStream(active, true).use { it.write(bytes) }
	}

	@Synchronized
	fun appendTo(builder: StringBuilder) {
		if (!active.isFile && !previous.isFile) return
		builder.append('\n').append("Debug logs").append('\n')
		// The two tails share a budget of two segments: a cap of 100 and an active file of 30
		// bytes leave 170 bytes for the previous file, which is printed first so the lines stay in
		// order.
		val activeBytes = min(active.length(), segmentBytes shl 1)
		val buffer = CharArray(8 * 1024)

		fun appendTail(file: File, bytes: Long) {
			if (bytes == 0L || !file.isFile) return
			FileInputStream(file).use { input ->
				val skip = (input.channel.size() - bytes).coerceAtLeast(0)
				if (skip > 0) input.channel.position(skip - 1)
				BufferedInputStream(input, 8192).use { stream ->
					// Drop the partial line at the cut point
					if (skip > 0) while (true) {
						val value = stream.read()
						if (value == -1 || value == '\n'.code) break
					}
					InputStreamReader(stream, Charsets.UTF_8).use { reader ->
						while (true) {
							val count = reader.read(buffer)
							if (count < 0) break
							builder.appendRange(buffer, 0, count)
						}
					}
				}
			}
		}

		appendTail(previous, (segmentBytes shl 1) - activeBytes)
		appendTail(active, activeBytes)
	}

	@Synchronized
	fun clear(): Boolean = listOf(previous, active, trimmed).map { !it.exists() || it.delete() }.all { it }
}
