/*
 * A semantics block that marks a node as selected for accessibility services exactly when the
 * emphasized flag given at construction is true.
 */
package codes.swistak.batterymonitor.ui.history

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected

internal class SelectedSemantics(private val emphasized: Boolean) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.selected = emphasized
    }
}
