/*
 * Holds one dialog option: an Int label, an action, and an optional Int description.
 */
package codes.swistak.batterymonitor.ui.history

data class DialogChoice(val label: Int, val action: () -> Unit, val description: Int? = null)
