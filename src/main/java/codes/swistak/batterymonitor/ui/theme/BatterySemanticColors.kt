/*
 * Groups theme colors by meaning; it holds a single warning Color as an immutable value.
 */
package codes.swistak.batterymonitor.ui.theme

import androidx.compose.ui.graphics.Color

data class BatterySemanticColors(
    val warning: Color,
)
