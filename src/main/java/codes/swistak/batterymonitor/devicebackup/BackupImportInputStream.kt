/*
 * Counts bytes as they are read from source and throws IllegalArgumentException once the total
 * passes maxBytes (default 100 MiB); close is forwarded to source.
 */
package codes.swistak.batterymonitor.devicebackup

import java.io.InputStream

class BackupImportInputStream(
    private val source: InputStream,
    maxBytes: Int = 100 * 1024 * 1024,
) : InputStream() {
    init {
        require(maxBytes >= 0)
    }

    private var remaining = maxBytes.toLong()

    /**
     * End of stream (-1) and zero-length reads are not counted, so hitting the end never fails the
     * limit.
     */
    override fun read(): Int = source.read().also { if (it != -1) countBytes(1) }

    override fun read(b: ByteArray, off: Int, len: Int): Int = source.read(b, off, len).also { if (it > 0) countBytes(it) }

    override fun close() = source.close()

    private fun countBytes(count: Int) {
        // The check runs after the underlying read, so the read that crosses the limit fails
        // rather than returning.
        require(count.toLong() <= remaining) { "Backup source is too large" }
        remaining -= count.toLong()
    }
}
