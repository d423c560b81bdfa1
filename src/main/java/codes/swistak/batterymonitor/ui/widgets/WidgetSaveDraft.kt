/*
 * Runs a suspend save callback on a draft widget configuration and records its outcome in two
 * Compose state holders.
 */
package codes.swistak.batterymonitor.ui.widgets

import androidx.compose.runtime.MutableState
import codes.swistak.batterymonitor.widgets.WidgetConfiguration

internal suspend fun saveWidgetDraft(
    onSave: suspend (WidgetConfiguration) -> Boolean,
    draft: WidgetConfiguration,
    saveFailed: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    // A thrown exception counts the same as a false return, so saveFailed becomes true either way.
    val accepted = runCatching { onSave(draft) }.getOrDefault(false)
    saveFailed.value = !accepted
    saving.value = false
}
