/*
 * Holds the app's fixed spacing scale as Dp values.
 */
package codes.swistak.batterymonitor.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object BatterySpacing {
    /**
     * The steps run 4, 8, 12, 16, 20, 24, 32 and 48 dp. Callers get dp units, not pixels, so the
     * density conversion happens wherever a value is used.
     */
    val xs: Dp = 4.dp
    val sm: Dp = 8.dp
    val md: Dp = 12.dp
    val normal: Dp = 16.dp
    val content: Dp = 20.dp
    val lg: Dp = 24.dp
    val xl: Dp = 32.dp
    val touch: Dp = 48.dp
}
