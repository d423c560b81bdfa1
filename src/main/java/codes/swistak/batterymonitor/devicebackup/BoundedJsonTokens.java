/*
 * Wraps a Reader and checks every character passing through it against size limits for backup
 * JSON, without altering the data. Both read overloads feed each returned character to scan, which
 * keeps a small state machine in the public fields. The limits therefore apply to the raw text as
 * the parser pulls it, before any string or number is built from it.
 */
package codes.swistak.batterymonitor.devicebackup;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

import org.jetbrains.annotations.NotNull;

public final class BoundedJsonTokens extends FilterReader {

    public BoundedJsonTokens(
            @NotNull Reader reader
    ) {
        super(reader);
    }

    /**
     * Scanner state persists across calls, so a token split across two buffer fills is still
     * counted as one token.
     */
    public boolean quoted;
    public boolean escaped;
    public int tokenLength;
    public int depth;

    /**
     * Reads the next character from the underlying stream and scans it for JSON structure and token sizing.
     *
     * @return the next character as an int, or -1 if the end of the stream has been reached
     * @throws IOException if an I/O error occurs while reading the underlying stream
     */
    @Override
    public int read() throws IOException {
        int value = super.read();
        if (value != -1) scan((char) value);
        return value;
    }

    /**
     * Reads up to {@code length} characters from the underlying reader into the array and scans them for JSON structure and token sizing.
     *
     * @param buffer the destination array of characters to fill with input from the stream; must not be modified for any indices outside `[offset, offset + length)`
     * @return the number of characters actually read, or -1 if the end of the stream has been reached
     * @throws IOException if an I/O error occurs while reading from the underlying reader
     */
    @Override
    public int read(
            @NotNull char[] buffer,
            int offset,
            int length
    ) throws IOException {
        int read = super.read(buffer, offset, length);
        // At the end of the stream read is -1, so end falls below offset and nothing is scanned.
        for (int i = offset, end = offset + read; i < end; i++) scan(buffer[i]);
        return read;
    }

    /**
     * Advances an internal JSON state machine using a single character.
     *
     * Handles whitespace and structural characters, manages quoted string state and escaping, tracks nesting depth, resets the current token length on delimiters, and increments the token length for other characters. Fails when running into an oversized token (>65536 characters), when depth exceeds 64, or when a closing structural character appears when depth is zero.
     *
     * @param value the next input character to process
     */
    public final void scan(
            char value
    ) {
        // Inside a string every character adds to tokenLength, including backslashes and escaped
        // quotes, and only an unescaped quote closes it. For the text a\"b between quotes, the
        // count reaches 4 before the closing quote resets it to zero.
        if (quoted) {
            if (escaped) escaped = false;
            else if (value == '\\') escaped = true;
            else if (value == '"') {
                quoted = false;
                tokenLength = 0;
                return;
            }
            if (++tokenLength > 65536) throw new IllegalArgumentException("Backup JSON field is too large");
            return;
        }
        switch (value) {
            case '"' -> {
                quoted = true;
                tokenLength = 0;
            }
            // Brackets inside strings never reach this switch, so only structural ones change
            // depth. The 65th nested opening bracket passes the limit and calls m.
            case '{', '[' -> {
                if (++depth > 64) throw new IllegalArgumentException("Backup JSON is nested too deeply");
                tokenLength = 0;
            }
            case '}', ']' -> {
                if (--depth < 0) throw new IllegalArgumentException("Unbalanced backup JSON");
                tokenLength = 0;
            }
            // Delimiters and whitespace end a bare token, so only runs such as numbers or literals
            // build up length in the default branch.
            case ',', ':', ' ', '\t', '\r', '\n' -> tokenLength = 0;
            default -> {
                if (++tokenLength > 65536) {
                    throw new IllegalArgumentException("Backup JSON field is too large");
                }
            }
        }
    }

}
