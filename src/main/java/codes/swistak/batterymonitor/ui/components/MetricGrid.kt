/*
 * The current section's measurements as a grid of tappable cards, [columns] per row: each card
 * shows its icon, label and value with unit. A tap reports the item's index.
 */
package codes.swistak.batterymonitor.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import codes.swistak.batterymonitor.ui.theme.BatterySpacing

@Composable
internal fun MetricGrid(
    items: List<MetricDisplay>,
    modifier: Modifier = Modifier,
    columns: Int = 2,
    onItemClick: (Int) -> Unit = {},
    dense: Boolean = false,
) {
    val spacing = if (dense) BatterySpacing.xs else BatterySpacing.sm
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(spacing)) {
        items.indices.chunked(columns.coerceAtLeast(1)).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(spacing)) {
                row.forEach { index ->
                    MetricCard(items[index], dense, Modifier.weight(1f)) { onItemClick(index) }
                }
                // A short last row keeps its cards the width of the others.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun MetricCard(item: MetricDisplay, dense: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(if (dense) BatterySpacing.sm else BatterySpacing.md),
            horizontalArrangement = Arrangement.spacedBy(BatterySpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            item.icon?.let { Icon(painterResource(it), contentDescription = null, modifier = Modifier.size(20.dp)) }
            Column {
                Text(item.label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(
                    if (item.unit.isEmpty()) item.value else "${item.value}\u00A0${item.unit}",
                    style = if (dense) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}
