/*
 * Behaves exactly like RowSelectHandler: each row is forwarded to selectRow together with the same
 * two held states.
 */
package codes.swistak.batterymonitor.ui.diagnostics

import androidx.compose.runtime.MutableState

internal class OtherRowSelectHandler(
    private val selectedRow: MutableState<DiagnosticRow?>,
    private val dialog: MutableState<Boolean>,
) : (DiagnosticRow) -> Unit {
    override fun invoke(row: DiagnosticRow) = selectRow(selectedRow, dialog, row)
}
