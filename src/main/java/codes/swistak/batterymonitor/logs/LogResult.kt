/*
 * The outcome of a log database write: a row was inserted, the reading repeated the previous one
 * so nothing was written, or the write failed with the given error.
 */
package codes.swistak.batterymonitor.logs

sealed interface LogResult {
    data object Inserted : LogResult
    data object Duplicate : LogResult
    data class Failed(val error: Exception) : LogResult
}
