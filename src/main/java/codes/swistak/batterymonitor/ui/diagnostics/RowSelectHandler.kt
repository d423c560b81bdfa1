/*
 * Binds a selected-row state and a dialog flag into one (DiagnosticRow) -> Unit callback that
 * hands every row to selectRow.
 */
package codes.swistak.batterymonitor.ui.diagnostics

import androidx.compose.runtime.MutableState

internal class RowSelectHandler(
    private val selectedRow: MutableState<DiagnosticRow?>,
    private val dialog: MutableState<Boolean>,
) : (DiagnosticRow) -> Unit {
    override fun invoke(row: DiagnosticRow) = selectRow(selectedRow, dialog, row)
}
