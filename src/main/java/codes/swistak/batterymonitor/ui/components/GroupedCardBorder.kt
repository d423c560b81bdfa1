/*
 * Draws the outline of one item of a grouped card list: the sides, the top edge with rounded
 * corners on the first item, the bottom edge with rounded corners on the last one, and a divider
 * line between items, so consecutive items read as one card.
 */
package codes.swistak.batterymonitor.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

fun Modifier.groupedCardBorder(first: Boolean, last: Boolean, color: Color): Modifier = drawBehind {
    val stroke = 1.dp.toPx()
    val radius = CornerRadius(12.dp.toPx())
    val inset = stroke / 2f
    val bounds = Rect(inset, inset, size.width - inset, size.height - inset)
    val outline = Path().apply {
        addRoundRect(
            RoundRect(
                rect = Rect(bounds.left, if (first) bounds.top else -stroke, bounds.right, if (last) bounds.bottom else size.height + stroke),
                topLeft = if (first) radius else CornerRadius.Zero,
                topRight = if (first) radius else CornerRadius.Zero,
                bottomLeft = if (last) radius else CornerRadius.Zero,
                bottomRight = if (last) radius else CornerRadius.Zero,
            ),
        )
    }
    drawPath(outline, color, style = Stroke(stroke))
    // Items after the first are separated from the one above by their top line.
    if (!first) drawLine(color, Offset(0f, inset), Offset(size.width, inset), stroke)
}
