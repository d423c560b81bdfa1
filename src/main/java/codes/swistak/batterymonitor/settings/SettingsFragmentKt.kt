/*
 * Provides small settings helpers for showing document paths, copying general backup streams under
 * a byte cap, and picking a list choice for a chip switching interval.
 */
@file:JvmName("SettingsFragmentKt")

package codes.swistak.batterymonitor.settings

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Only a leading "primary:" is removed, so "primary:Download/x" becomes "Download/x" and other IDs
 * come back unchanged.
 */
fun displayPathForDocumentId(documentId: String): String = documentId.removePrefix("primary:")

@Throws(IOException::class)
fun copyGeneralBackupDialogSource(
    input: InputStream,
    output: OutputStream,
    maxBytes: Long = 167772160L,
) {
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var copied = 0L
    while (true) {
        val read = input.read(buffer)
        if (read == -1) return
        copied += read
        // The running total is checked before each chunk is written, so once the cap is passed an
        // IllegalStateException stops the copy and bytes beyond the cap never reach the output.
        check(copied <= maxBytes) { "General backup is too large" }
        output.write(buffer, 0, read)
    }
}

// Falls back to the "custom" entry when the interval is not one of the listed choices.
fun chipSwitchingIntervalChoiceIndex(value: String?, choices: List<String>): Int {
    // Out-of-range values are clamped and unparsable ones default, so "0" becomes 1, "9999"
    // becomes 3600, and null or "abc" becomes 5. If "custom" is also absent, the result is -1.
    val seconds = value?.toIntOrNull()?.coerceIn(1, 3600) ?: 5
    return choices.indexOf(seconds.toString()).takeIf { it >= 0 } ?: choices.indexOf("custom")
}
