/*
 * Calls the current report builder held in state, turning any thrown exception into a failed
 * Result.
 */
package codes.swistak.batterymonitor.ui.diagnostics

import androidx.compose.runtime.State

internal suspend fun readReportText(
    requestedInclude: Boolean,
    currentCreate: State<(Boolean) -> String>,
): Result<String> = runCatching {
    currentCreate.value(requestedInclude)
}
