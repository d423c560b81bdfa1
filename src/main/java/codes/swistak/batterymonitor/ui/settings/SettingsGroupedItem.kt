/*
 * Draws one row of the grouped settings list. It places a heading caption above the first row of
 * each non-blank group, then passes first and last flags, the highlight state and a remembered
 * activate action to SettingItem.
 */
package codes.swistak.batterymonitor.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * A grouped settings row, preceded by its muted section caption when it is the first row of a
 * non-blank group.
 */
@Composable
internal fun SettingsGroupedItem(
    items: List<SettingDescriptor>,
    i: Int,
    rows: List<SettingDescriptor>,
    highlightKey: String?,
    onDiagnostics: (String, String) -> Unit,
    onChange: (Int, Any) -> Unit,
    numericKey: MutableState<String?>,
    appearance: MutableState<String?>,
    onActivate: (Int) -> Unit,
) {
    val item = items[i]
    // A row starts a group when it is first overall or the row before it has a different group, so
    // groups A, A, B give isFirst values true, false, true.
    val isFirst = i == 0 || rows[i - 1].group != item.group
    // The lastIndex test is checked first, so rows[i + 1] is never read past the end of the list.
    val isLast = i == rows.lastIndex || rows[i + 1].group != item.group
    if (isFirst && item.group.isNotBlank()) {
        Text(
            item.group,
            modifier = Modifier
                .padding(start = 4.dp, top = 18.dp, bottom = 10.dp)
                .semantics(mergeDescendants = false) {
                    // Marks the caption as a heading for accessibility services.
                    heading()
                },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
    }
    val highlighted = item.key == highlightKey
    val activate = remember(onDiagnostics, onChange, numericKey, appearance, onActivate, item) {
        SettingsActivateAction(item, onChange, onActivate, onDiagnostics, numericKey, appearance)
    }
    SettingItem(item, isFirst, isLast, highlighted, activate)
}
