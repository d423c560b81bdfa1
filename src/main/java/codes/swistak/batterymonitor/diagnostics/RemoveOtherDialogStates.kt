/*
 * Drops saved Compose state for every diagnostics dialog except keep, keyed by dialog name; a null
 * keep clears all.
 */
package codes.swistak.batterymonitor.diagnostics

import androidx.compose.runtime.saveable.SaveableStateHolder

internal suspend fun removeOtherDialogStates(keep: DiagnosticsDialog?, savedDialogs: SaveableStateHolder) {
    DiagnosticsDialog.entries.forEach { dialog ->
        if (dialog != keep) {
            savedDialogs.removeState(dialog.name)
        }
    }
}
