/*
 * Renders one settings row as a Material 3 list item whose four slots come from helper
 * composables, and sends taps to a remembered click action built from the focus manager, keyboard
 * controller and both navigation callbacks.
 */
package codes.swistak.batterymonitor.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

/** Body of one clickable row of the settings list. */
@Composable
internal fun SettingsListItemContent(
    items: List<SettingDescriptor>,
    index: Int,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    onDiagnostics: (String, String) -> Unit,
    onNavigateCategory: (String, String?) -> Unit,
) {
    // The index must lie within items, because an out-of-range index throws here.
    val item = items[index]
    // The action is rebuilt only when one of its five inputs changes, so recomposition with the
    // same inputs reuses the same click handler.
    val act = remember(focus, keyboard, item, onDiagnostics, onNavigateCategory) {
        SettingsRowClickAction(focus, keyboard, item, onDiagnostics, onNavigateCategory)
    }
    ListItem(
        headlineContent = { SettingsListHeadline(item) },
        supportingContent = { SettingsListSupporting(item) },
        leadingContent = { SettingsListLeading(item) },
        trailingContent = { SettingsListTrailing() },
        // Container takes the screen's background colour.
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background),
        modifier = Modifier.clickable(onClick = act),
    )
}
