/*
 * Draws a 3 dp strip in the foreground colour along the leading edge of the drawing area when
 * emphasized, and draws nothing otherwise.
 */
package codes.swistak.batterymonitor.ui.history

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

internal class EmphasisDraw(
    private val emphasized: Boolean,
    private val foreground: Color,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        if (emphasized) {
            // The width is converted using the scope's density, so at density 2 the strip is 6 px
            // wide.
            val stripWidth = with(scope) { 3.dp.toPx() }
            // In right-to-left layouts the leading edge is on the right: with a width of 300 px
            // and a 6 px strip, the strip starts at x = 294.
            val startX = if (scope.layoutDirection == LayoutDirection.Rtl) {
                scope.size.width - stripWidth
            } else {
                0f
            }
            // The strip starts at the top and covers the full height of the area.
            scope.drawRect(
                color = foreground,
                topLeft = Offset(startX, 0f),
                size = Size(stripWidth, scope.size.height),
            )
        }
    }
}
