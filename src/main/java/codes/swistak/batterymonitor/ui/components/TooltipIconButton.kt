/*
 * Draws an icon button inside a Material 3 TooltipBox that shows the tooltip text in a plain
 * tooltip below the button. TooltipIconButton resolves the defaults for modifier and enabled, and
 * remembers the tooltip state and position provider. It then hands TooltipBox two composable
 * lambdas: tooltipContent, which wraps tooltipText in a PlainTooltip, and iconButtonContent, which
 * draws the IconButton. A click dismisses the tooltip before onClick runs.
 */
package codes.swistak.batterymonitor.ui.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TooltipScope
import androidx.compose.material3.TooltipState
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TooltipIconButton(
    tooltip: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: @Composable () -> Unit,
) {
    // The tooltip state is keyed on the text and enabled flag
    val state = key(tooltip, enabled) { rememberTooltipState() }
    val positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Below)
    TooltipBox(
        positionProvider = positionProvider,
        tooltip = { tooltipContent(tooltip) },
        state = state,
        enableUserInput = enabled,
    ) {
        iconButtonContent(state, onClick, modifier, enabled, icon)
    }
}

/** Every PlainTooltip parameter other than its content is left at its default. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TooltipScope.tooltipContent(tooltip: String) {
    PlainTooltip { tooltipText(tooltip) }
}

@Composable
private fun tooltipText(tooltip: String) {
    // Apart from the text, every Text parameter takes its default.
    Text(tooltip)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun iconButtonContent(state: TooltipState, onClick: () -> Unit, modifier: Modifier, enabled: Boolean, icon: @Composable () -> Unit) {
    // The click lambda is rebuilt only when the tooltip state or onClick changes.
    // Otherwise IconButton receives the same instance on each recomposition.
    val rememberedClick = remember(state, onClick) { { dismissAndClick(state, onClick) } }
    IconButton(rememberedClick, modifier, enabled, content = icon)
}

// Hides the tooltip before forwarding the click
@OptIn(ExperimentalMaterial3Api::class)
private fun dismissAndClick(state: TooltipState, onClick: () -> Unit) {
    state.dismiss()
    onClick.invoke()
}
