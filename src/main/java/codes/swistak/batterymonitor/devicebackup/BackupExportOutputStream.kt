/*
 * Wraps a destination stream and counts every byte written, throwing IOException before forwarding
 * any write that would take the total past maxBytes (default 100 MiB).
 */
package codes.swistak.batterymonitor.devicebackup

import java.io.IOException
import java.io.OutputStream

class BackupExportOutputStream(
    private val destination: OutputStream,
    private val maxBytes: Int = 100 * 1024 * 1024,
) : OutputStream() {
    var bytesWritten = 0
        private set

    override fun write(b: Int) {
        checkSpace(1)
        destination.write(b)
        bytesWritten++
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        checkSpace(len)
        destination.write(b, off, len)
        bytesWritten += len
    }

    override fun flush() = destination.flush()

    private fun checkSpace(count: Int) {
        // Compares against the room left instead of adding to bytesWritten, so the check cannot
        // overflow Int; a rejected write changes neither the destination nor the count.
        if (count > maxBytes - bytesWritten) throw IOException("Backup export is too large to restore")
    }
}
