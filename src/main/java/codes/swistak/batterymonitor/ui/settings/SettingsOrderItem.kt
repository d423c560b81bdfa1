/*
 * Immutable entry pairing a value with its label and a selected flag, made Serializable.
 */
package codes.swistak.batterymonitor.ui.settings

import java.io.Serializable

data class SettingsOrderItem(
    val value: String,
    val label: String,
    val selected: Boolean,
) : Serializable
