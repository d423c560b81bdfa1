/*
 * Builds the shell text sent to a root shell and parses what it writes back. Each command runs
 * detached under setsid with a kill timer. Its output is followed by a NUL-framed end marker
 * carrying the exit status. acknowledge and stop use the token to match the job. readUntil scans
 * the stream for a marker with a bounded buffer, and readFrame then parses the status after it.
 */
package codes.swistak.batterymonitor.common

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

internal object RootShellProtocol {
  private const val MaximumRetainedOutputBytes = 256 * 1024

  /**
   * Prints prefix:0 between NULs when setsid exists, and prefix:1 otherwise.
   */
  fun readiness(prefix: String): String = "if command -v setsid >/dev/null 2>&1; then " +
      "printf '\\000${prefix}:0\\000'; else printf '\\000${prefix}:1\\000'; fi\n"

  fun command(command: String, token: String): String {
    // Run the command in its own session with a 10 second kill timer; its exit status follows
    // the end marker.
    val payload = "__bm_group=\$\$\n" +
        "sh -c ${quote(command)} </dev/null 2>&1 &\n" +
        "__bm_cmd=\$!\n" +
        "(sleep 10; kill -KILL \"\$__bm_cmd\") </dev/null >/dev/null 2>&1 &\n" +
        "wait \"\$__bm_cmd\"\n" +
        "__bm_status=\$?\n" +
        "printf '\\000BM_${token}_END:%s\\000' \"\$__bm_status\"\n" +
        "kill -KILL -- -\"\$__bm_group\""
    // The token and background pid are kept in shell variables so acknowledge and stop can check
    // the token and wait on or kill the job.
    return "__bm_token=${quote(token)}\n" +
        "setsid sh -c ${quote(payload)} </dev/null 2>&1 &\n" +
        "__bm_job=\$!\n"
  }

  /**
   * Acts only for a matching token: it reaps the job, clears both variables and prints the ack
   * marker.
   */
  fun acknowledge(token: String): String = "if [ \"\$__bm_token\" = ${quote(token)} ]; then " +
      "wait \"\$__bm_job\" 2>/dev/null; " +
      "__bm_job=; __bm_token=; printf '\\000BM_${token}_ACK\\000'; fi\n"

  /**
   * Kills the job and its group only for a matching token, then always exits the shell.
   */
  fun stop(token: String): String = "if [ \"\$__bm_token\" = ${quote(token)} ]; then " +
      "if [ -n \"\$__bm_job\" ]; then " +
      "kill -KILL \"\$__bm_job\" 2>/dev/null; kill -KILL -- -\"\$__bm_job\" 2>/dev/null; fi; fi\n" +
      "exit\n"

  /**
   * Has no trailing NUL because the status digits and a NUL follow it.
   */
  fun endMarker(token: String): ByteArray = "\u0000BM_${token}_END:".toByteArray()

  fun ackMarker(token: String): ByteArray = "\u0000BM_${token}_ACK\u0000".toByteArray()

  fun readFrame(input: InputStream, marker: ByteArray): RootCommandResult {
    val output = readUntil(input, marker)
    val status = StringBuilder()
    // Reads digits up to a NUL. The bytes "0" then NUL give status 0, and "256" fails the range
    // check. End of stream (-1) is not a digit and raises IOException.
    while (true) {
      val value = input.read()
      when {
        value == 0 -> break
        value !in '0'.code..'9'.code -> throw IOException("Invalid root command status")
        // The status has at most three digits.
        status.length == 3 -> throw IOException("Invalid root command status")
        else -> status.append(value.toChar())
      }
    }
    val code = status.toString().toIntOrNull()?.takeIf { it in 0..255 } ?: throw IOException("Invalid root command status")
    // Output is null when readUntil truncated it.
    return RootCommandResult(code, output?.toString(Charsets.UTF_8))
  }

  /**
   * Returns the bytes before marker, or null if keeping them would exceed 256 KiB. With retain
   * false nothing is kept and an empty array is returned.
   */
  fun readUntil(input: InputStream, marker: ByteArray, retain: Boolean = true): ByteArray? {
    val prefix = ByteArrayOutputStream()
    var matched = 0
    var truncated = false
    while (true) {
      val value = input.read()
      if (value == -1) throw IOException("Root shell output ended before completion")
      val current = value.toByte()
      if (current == marker[matched]) {
        matched++
        if (matched == marker.size) {
          return if (truncated) null else prefix.toByteArray()
        }
        continue
      }

      if (retain && !truncated) {
        if (prefix.size() + matched > MaximumRetainedOutputBytes) {
          truncated = true
        } else {
          // The partly matched marker bytes were output after all; keep them within the bound.
          prefix.write(marker, 0, matched)
        }
      }
      // After a mismatch, the match restarts only by comparing the current byte with the first
      // marker byte.
      matched = if (current == marker[0]) 1 else 0
      if (retain && !truncated && matched == 0) {
        if (prefix.size() == MaximumRetainedOutputBytes) truncated = true else prefix.write(value)
      }
    }
  }

  /**
   * POSIX single quoting: every ' becomes '\'' so that it's turns into 'it'\''s'.
   */
  fun quote(value: String): String = "'" + value.replace("'", "'\\''") + "'"
}
