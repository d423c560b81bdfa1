/*
 * Feeds a fixed number of binary history records from a prepared file to a caller's block, and
 * checks the file against an expected size. read opens the file once, decodes records lazily while
 * the block runs, and closes the stream when the block returns.
 */
package codes.swistak.batterymonitor.devicebackup

import codes.swistak.batterymonitor.logs.LogRecord
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream

internal class PreparedBackupLogs(
    val file: File,
    val count: Int,
    val expectedSize: Long,
) {
    // Each record starts with a flag byte; a set bit means the matching optional field is absent.
    fun <T> read(block: (Sequence<LogRecord>) -> T): T =
        DataInputStream(BufferedInputStream(FileInputStream(file), 8 * 1024)).use { input ->
            block(
                sequence {
                    repeat(count) {
                        // Example: mask 0x05 skips charge and voltage, so the
                        // record body is 4+8+4+8+8 = 32 bytes instead of the full 40.
                        val mask = input.readUnsignedByte()
                        yield(
                            LogRecord(
                                status = input.readInt(),
                                charge = if ((mask and 0x01) == 0) input.readInt() else null,
                                time = input.readLong(),
                                temperature = if ((mask and 0x02) == 0) input.readInt() else null,
                                voltage = if ((mask and 0x04) == 0) input.readInt() else null,
                                currentMicroAmps = if ((mask and 0x08) == 0) input.readLong() else null,
                                remainingChargeMicroampHours = if ((mask and 0x10) == 0) input.readLong() else null,
                            )
                        )
                    }
                    // This runs only after all count records are pulled, so a partly consumed
                    // sequence never reaches this end-of-file check.
                    check(input.read() == -1) { "Unexpected data in prepared history" }
                },
            )
        }
    fun validate() {
        check(file.isFile && file.length() == expectedSize) { "Prepared history is incomplete" }
    }
}
