/*
 * Reads a ZIP through a 160 MiB read cap while copying every byte into a 34,262-byte ring buffer,
 * so the newest bytes are always kept. validateDirectory drains whatever is left, rebuilds those
 * last bytes in order, then finds and checks the end-of-central-directory record and central
 * directory in them. The entry names must match the expected set exactly. Only bytes that passed
 * through these read methods are seen, so validation belongs after all other reading.
 */
package codes.swistak.batterymonitor.devicebackup

import java.io.FilterInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class BackupZipInputStream(stream: InputStream) :
    FilterInputStream(BackupImportInputStream(stream, 160 * 1024 * 1024)) {
    /**
     * Total number of bytes read so far; total % tail.size is where the next byte goes in the
     * ring.
     */
    private var total = 0

    // Ring buffer holding the last bytes read, where the ZIP central directory lives.
    private val tail = ByteArray(34_262)

    override fun read(): Int {
        val result = super.read()
        if (result != -1) tail[total++ % tail.size] = result.toByte()
        return result
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val count = super.read(b, off, len)
        // Example: total 34,000 and 500 bytes read. Then start is 34,000 and firstPart is 262, so
        // 262 bytes fill the end of the ring and 238 bytes wrap to index 0. Reads longer than the
        // ring keep only their last tail.size bytes.
        if (count > 0) {
            val amount = minOf(count, tail.size)
            val start = (total + count - amount) % tail.size
            val firstPart = minOf(amount, tail.size - start)
            b.copyInto(tail, start, off + count - amount, off + count - amount + firstPart)
            b.copyInto(tail, 0, off + count - amount + firstPart, off + count)
            total += count
        }
        return count
    }

    fun validateDirectory(expected: Set<String>) {
        val buffer = ByteArray(8192)
        while (read(buffer) != -1) Unit
        // Unwraps the ring into suffix, oldest byte first: first from tailStart to the end of the
        // ring, then the wrapped part from index 0.
        val tailSize = minOf(total, tail.size)
        val tailStart = (total - tailSize) % tail.size
        val suffix = ByteArray(tailSize)
        tail.copyInto(suffix, 0, tailStart, tailStart + minOf(tailSize, tail.size - tailStart))
        tail.copyInto(suffix, minOf(tailSize, tail.size - tailStart), 0, tailSize - minOf(tailSize, tail.size - tailStart))
        // Multi-byte ZIP fields are little-endian.
        val bytes = ByteBuffer.wrap(suffix).order(ByteOrder.LITTLE_ENDIAN)
        // Find the end-of-central-directory record whose comment ends exactly at the end of the data.
        val footer = (suffix.size - 22 downTo 0).firstOrNull { i ->
            bytes.getInt(i) == 0x06054b50 && i + 22 + bytes.unsignedShort(i + 20) == suffix.size
        }
        // The record must sit in the tail, and its comment length must reach exactly the last
        // byte.
        require(footer != null) { "Incomplete ZIP directory" }
        // The record gives the total entry count at +10, the directory size at +12 and the
        // directory offset at +16.
        val count = bytes.unsignedShort(footer + 10)
        val size = bytes.getInt(footer + 12)
        val offset = bytes.getInt(footer + 16)
        // Requires a single disk and matching per-disk and total counts. The size must be at least
        // 46 bytes per entry, and the directory must end exactly where the footer starts in
        // absolute stream position. The comment may be at most 16 KiB.
        require(
            bytes.getInt(footer + 4) == 0 &&
                bytes.unsignedShort(footer + 8) == count &&
                count == expected.size &&
                size <= minOf(footer, 46 * count + 16 * 1024) &&
                46 * count <= size &&
                offset >= 0 &&
                offset.toLong() + size == total.toLong() - suffix.size + footer &&
                bytes.unsignedShort(footer + 20) <= 16 * 1024,
        ) { "Invalid ZIP directory" }
        // The size bound above keeps this non-negative.
        var cursor = footer - size
        val remainingNames = expected.toMutableSet()
        val offsets = mutableSetOf<Int>()
        repeat(count) {
            // Each fixed entry header is 46 bytes and starts with the central directory signature.
            require(cursor <= footer - 46 && bytes.getInt(cursor) == 0x02014b50) { "Invalid ZIP directory entry" }
            val nameLength = bytes.unsignedShort(cursor + 28)
            val entryOffset = bytes.getInt(cursor + 42)
            // The next entry begins after the name, extra and comment lengths found at +28, +30
            // and +32.
            val nextCursor = cursor + 46 + nameLength + bytes.unsignedShort(cursor + 30) + bytes.unsignedShort(cursor + 32)
            // Each local header offset must come before the directory and must be unique, because
            // offsets.add fails on a repeat. The start disk at +34 must be 0.
            require(
                nameLength in 1..128 &&
                    nextCursor <= footer &&
                    entryOffset >= 0 &&
                    entryOffset < offset &&
                    offsets.add(entryOffset) &&
                    bytes.unsignedShort(cursor + 34) == 0,
            ) { "Invalid ZIP directory entry" }
            // Removing from remainingNames makes an unexpected or repeated name fail.
            require(remainingNames.remove(String(suffix, cursor + 46, nameLength))) {
                "ZIP directory does not match its entries"
            }
            cursor = nextCursor
        }
        // The entries must fill the directory exactly and account for every expected name.
        require(cursor == footer && remainingNames.isEmpty()) { "Invalid ZIP directory length" }
    }

    /**
     * ZIP length and count fields are unsigned 16-bit, so the sign-extended short is masked back
     * to 0 to 65,535.
     */
    private fun ByteBuffer.unsignedShort(offset: Int): Int = getShort(offset).toInt() and 0xffff

    companion object
}
