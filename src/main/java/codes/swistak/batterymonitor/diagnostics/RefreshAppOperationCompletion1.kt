/*
 * Completion callback that hands its captured generation, fragment, remaining counter and
 * onComplete to refreshAppOperationComplete.
 */
package codes.swistak.batterymonitor.diagnostics

import kotlin.jvm.internal.Ref

internal class RefreshAppOperationCompletion1(
    private val generation: Int,
    private val fragment: DiagnosticsFragment,
    private val remaining: Ref.IntRef,
    private val onComplete: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The remaining IntRef is passed by reference, so its holders share one count.
        refreshAppOperationComplete(generation, fragment, remaining, onComplete)
    }
}
