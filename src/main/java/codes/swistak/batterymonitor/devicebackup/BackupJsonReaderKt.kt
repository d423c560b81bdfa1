/*
 * Reads backup JSON through a byte limit and a streaming JsonReader, building org.json objects by
 * hand. This lets it cap the number of values at 250,000, reject duplicate keys and require a
 * single object root. writeBackupJson serializes to UTF-8, checks the size against maxBytes,
 * parses the bytes back through the same reader and only then writes them. Malformed JSON,
 * truncated input and invalid UTF-8 all surface as IllegalArgumentException.
 */
@file:JvmName("BackupJsonReaderKt")

package codes.swistak.batterymonitor.devicebackup

import android.content.Context
import android.net.Uri
import android.util.JsonReader
import android.util.JsonToken
import android.util.MalformedJsonException
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.CharacterCodingException
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

fun readBackupJson(context: Context, uri: Uri, maxBytes: Int): JSONObject {
    val input = context.contentResolver.openInputStream(uri)
        ?: throw IOException("Could not open backup source")
    // The wrapping stream fails as soon as more than maxBytes bytes have been read from the
    // source.
    return readBackupJson(BackupImportInputStream(input, maxBytes))
}

fun writeBackupJson(context: Context, uri: Uri, json: JSONObject, maxBytes: Int) {
    // The limit applies to encoded UTF-8 bytes, matching what readBackupJson counts on the way
    // back in.
    val bytes = json.toString().toByteArray(Charsets.UTF_8)
    require(bytes.size <= maxBytes) { "Backup export is too large to restore" }
    // Make sure the export can be read back before overwriting the destination.
    readBackupJson(bytes.inputStream())
    context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) }
        ?: throw IOException("Could not open backup destination")
}

private fun readBackupJson(stream: InputStream): JSONObject {
    try {
        // A decoder from newDecoder reports malformed UTF-8 with a CharacterCodingException
        // instead of replacing bad bytes.
        return JsonReader(BoundedJsonTokens(InputStreamReader(stream, Charsets.UTF_8.newDecoder()))).use { reader ->
            var remainingValues = 250_000
            // Every value, containers included, uses one unit of the budget. Calls 1 to 250,000
            // pass and call 250,001 sees 0 and fails.
            val root = reader.readValue { require(remainingValues-- > 0) { "Too many values in backup JSON" } }
            // Requires the root to be an object and requires that nothing follows it.
            require(root is JSONObject && reader.peek() == JsonToken.END_DOCUMENT) {
                "Expected a single JSON backup object"
            }
            root
        }
    } catch (e: Exception) {
        // Only these three parse failures are turned into IllegalArgumentException; other I/O
        // errors and the require failures above propagate unchanged.
        when (e) {
            is MalformedJsonException, is EOFException, is CharacterCodingException ->
                throw IllegalArgumentException("Invalid backup JSON", e)
            else -> throw e
        }
    } catch (e: StackOverflowError) {
        // Nesting too deep for the recursive reader is rejected like other invalid input.
        throw IllegalArgumentException("Invalid backup JSON", e)
    }
}

/**
 * Recursively converts the next value, charging the budget once before reading each value.
 */
private fun JsonReader.readValue(checkBudget: () -> Unit): Any {
    checkBudget()
    return when (peek()) {
        JsonToken.BEGIN_OBJECT -> {
            val result = JSONObject()
            beginObject()
            while (hasNext()) {
                val name = nextName()
                // JSONObject.put would silently overwrite a repeated key, so this check rejects it
                // instead.
                require(!result.has(name)) { "Duplicate backup JSON field" }
                result.put(name, readValue(checkBudget))
            }
            endObject()
            result
        }
        JsonToken.BEGIN_ARRAY -> {
            val result = JSONArray()
            beginArray()
            while (hasNext()) result.put(readValue(checkBudget))
            endArray()
            result
        }
        // Numbers are taken as text and handed to JSONTokener, so they get the same Integer, Long
        // or Double types org.json gives them.
        JsonToken.NUMBER -> JSONTokener(nextString()).nextValue()
        JsonToken.STRING -> nextString()
        JsonToken.BOOLEAN -> nextBoolean()
        // A JSONObject cannot hold a plain null value, so JSONObject.NULL stands for a JSON null.
        JsonToken.NULL -> {
            nextNull()
            JSONObject.NULL
        }
        else -> throw IllegalArgumentException("Invalid backup JSON value")
    }
}
