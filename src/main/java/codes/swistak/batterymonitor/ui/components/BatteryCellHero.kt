/*
 * The current section's hero card: a battery cell drawn filled to the level, with a mark at the
 * prediction target when there is one and a bolt while charging, beside the level, a headline and
 * a detail line. The whole card reads as one node with the given content description. Expanded
 * draws the cell larger.
 */
package codes.swistak.batterymonitor.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.ui.theme.BatterySpacing

/**
 * Draws the cell on a Canvas from fixed proportions of its size: an outlined cap and body, a fill
 * rising from the body's bottom by level, and an optional line at target. The Box stacks the bolt
 * icon over the centre of the cell, and a text column beside it shows the title, the level as a
 * percentage, the headline and the detail.
 */
@Composable
internal fun BatteryCellHero(
    title: String,
    level: Int?,
    headline: String,
    detail: String,
    contentDescription: String,
    modifier: Modifier = Modifier,
    target: Int? = null,
    charging: Boolean = false,
    expanded: Boolean = false,
) {
    // The theme colours are read here, outside the Canvas lambda, because that draw scope is not
    // composable and cannot read MaterialTheme.
    val fill = MaterialTheme.colorScheme.primary
    val outline = MaterialTheme.colorScheme.outline
    val mark = MaterialTheme.colorScheme.tertiary
    // Clearing the children's semantics means none of the texts inside is read on its own, so
    // contentDescription has to carry the level, headline and detail itself.
    Card(modifier = modifier.clearAndSetSemantics { this.contentDescription = contentDescription }) {
        Row(
            modifier = Modifier.padding(BatterySpacing.normal),
            horizontalArrangement = Arrangement.spacedBy(BatterySpacing.normal),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The cell is 44 by 80 dp, or 64 by 112 dp when expanded.
                Canvas(Modifier.size(if (expanded) 64.dp else 44.dp, if (expanded) 112.dp else 80.dp)) {
                    val stroke = 2.dp.toPx()
                    // The cap is 40% of the width and 7% of the height, centred on top; at 44 by
                    // 80 dp that is about 17.6 by 5.6 dp.
                    val cap = Size(size.width * 0.4f, size.height * 0.07f)
                    drawRoundRect(outline, Offset((size.width - cap.width) / 2f, 0f), cap, CornerRadius(stroke))
                    val top = cap.height
                    val body = Size(size.width, size.height - top)
                    drawRoundRect(outline, Offset(0f, top), body, CornerRadius(4.dp.toPx()), style = Stroke(stroke))
                    // The fill area leaves out the outline stroke at the body's top and bottom.
                    val inner = body.height - 2 * stroke
                    // A null level draws an empty cell, and values outside 0 to 100 are clamped,
                    // so 130 draws a full cell.
                    val fraction = (level ?: 0).coerceIn(0, 100) / 100f
                    // The fill is anchored to the bottom: at level 25 its top sits three quarters
                    // of the way down the inner area.
                    drawRect(fill, Offset(stroke, top + stroke + inner * (1 - fraction)), Size(body.width - 2 * stroke, inner * fraction))
                    target?.coerceIn(0, 100)?.let {
                        // Uses the same formula as the fill's top edge, so a mark at 80 lines up
                        // with where an 80% fill ends; the line spans the full width, across the
                        // outline.
                        val y = top + stroke + inner * (1 - it / 100f)
                        drawLine(mark, Offset(0f, y), Offset(size.width, y), stroke)
                    }
                }
                if (charging) {
                    Icon(painterResource(R.drawable.ui_bolt), contentDescription = null, modifier = Modifier.size(20.dp))
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(BatterySpacing.xs)) {
                Text(title, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(level?.let { "$it%" } ?: "–", style = MaterialTheme.typography.displaySmall)
                Text(headline, style = MaterialTheme.typography.titleMedium)
                if (detail.isNotEmpty()) Text(detail, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
