/*
 * Effect result that sets the diagnostics view model inactive when the effect is disposed.
 */
package codes.swistak.batterymonitor.ui.diagnostics

import androidx.compose.runtime.DisposableEffectResult

internal class ActiveDisposable(
    private val viewModel: DiagnosticsViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.setActive(false)
    }
}
