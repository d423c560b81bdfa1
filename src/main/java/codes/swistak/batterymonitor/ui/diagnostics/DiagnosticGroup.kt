/*
 * Pairs an integer title with the list of diagnostic rows under it.
 */
package codes.swistak.batterymonitor.ui.diagnostics

internal data class DiagnosticGroup(val title: Int, val rows: List<DiagnosticRow>)
