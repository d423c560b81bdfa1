/*
 * Holds one diagnostic reading: its label, raw key, formatted and raw values with unit, source,
 * access method, observation and check times, and failure and retention flags.
 */
package codes.swistak.batterymonitor.ui.diagnostics

internal data class DiagnosticRow(
    val label: Int,
    val rawKey: String,
    val value: String?,
    val rawValue: String?,
    val unit: String,
    val source: String,
    val observedAtMillis: Long,
    val accessMethod: String,
    val valueLabel: Int = 0,
    val observedElapsedMillis: Long? = null,
    val checkedAtMillis: Long = 0L,
    val checkedElapsedMillis: Long? = null,
    val checkFailed: Boolean = false,
    val retained: Boolean = false,
)
