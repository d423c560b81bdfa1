/*
 * Completion callback that forwards its generation, fragment, remaining counter and onComplete to
 * refreshAppOperationComplete.
 */
package codes.swistak.batterymonitor.diagnostics

import kotlin.jvm.internal.Ref

internal class RefreshAppOperationCompletion2(
    private val generation: Int,
    private val fragment: DiagnosticsFragment,
    private val remaining: Ref.IntRef,
    private val onComplete: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The IntRef is shared by reference, so every holder of it sees the same count.
        refreshAppOperationComplete(generation, fragment, remaining, onComplete)
    }
}
