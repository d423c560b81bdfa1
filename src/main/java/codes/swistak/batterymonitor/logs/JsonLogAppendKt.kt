/*
 * Derives a fixed-length file name from a URI, keyed on the document identity rather than the raw
 * URI text.
 */
@file:JvmName("JsonLogAppendKt")

package codes.swistak.batterymonitor.logs

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.security.MessageDigest

fun exportRecoveryKey(uri: Uri): String {
    val identity = when (uri.scheme) {
        ContentResolver.SCHEME_CONTENT -> try { "${uri.authority}:${DocumentsContract.getDocumentId(uri)}" } catch (_: IllegalArgumentException) { uri.normalizeScheme().toString() }
        "file" -> File(checkNotNull(uri.path)).canonicalPath
        else -> uri.normalizeScheme().toString()
    }
    // SHA-256 gives 32 bytes, formatted as 64 lowercase hex characters; for example, byte 0x0a
    // becomes "0a".
    return MessageDigest.getInstance("SHA-256").digest(identity.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
