/*
 * Private composable building blocks for a screen showing the current battery state. A level chart
 * section draws the 24-hour battery level history from a HistoryChartModel through
 * MeasurementChart. Two column layouts render caller-supplied slots in a fixed vertical order. A
 * row helper places two cards side by side. Clicks leave these helpers only through callbacks that
 * carry HistoryMetric.LEVEL, so the caller owns navigation.
 */
package codes.swistak.batterymonitor.ui.current

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.logs.HistoryChartModel
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.ui.components.MeasurementChart

/**
 * The compact flag picks both the section padding and the chart height. The temperature unit comes
 * from preferences.fahrenheit.
 */
@Composable
internal fun ColumnScope.levelChartSection(
    compact: Boolean,
    history: HistoryChartModel,
    preferences: CurrentPreferences,
    onOpenLevelHistory: (HistoryMetric) -> Unit,
) {
    // Compact mode uses the roomier padding, 22 by 16 dp, against 15 by 9 dp otherwise.
    val sectionPadding = if (compact) {
        Modifier.padding(horizontal = 22.dp, vertical = 16.dp)
    } else {
        Modifier.padding(horizontal = 15.dp, vertical = 9.dp)
    }

    Column(
        modifier = sectionPadding,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all the row width the button leaves, which pushes the
            // button to the trailing edge.
            Text(
                text = stringResource(R.string.history_level_24h),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton(onClick = { onOpenLevelHistory(HistoryMetric.LEVEL) }) {
                Text(stringResource(R.string.current_history))
            }
        }

        // The chart is interactive, but selectedTimestamp is always null and onPointSelected
        // discards what it receives, so this section keeps no selection state.
        MeasurementChart(
            model = history,
            metric = HistoryMetric.LEVEL,
            fahrenheit = preferences.fahrenheit,
            modifier = Modifier.fillMaxWidth(),
            interactive = true,
            selectedTimestamp = null,
            onPointSelected = {},
            decimalGridLabels = true,
            height = if (compact) {
                // In compact mode the chart is 119 dp tall, roughly twice the 56 dp used
                // otherwise.
                119.dp
            } else {
                56.dp
            },
        )
    }
}

/**
 * Stacks the slots with a rowSpacing gap between them, in the order header, condition bar,
 * summary, chart.
 */
@Composable
internal fun cardContentColumn(
    rowSpacing: androidx.compose.ui.unit.Dp,
    state: CurrentStateModel,
    compact: Boolean,
    modifier: Modifier,
    header: @Composable () -> Unit,
    conditionBar: @Composable () -> Unit,
    summary: @Composable () -> Unit,
    chartSlot: @Composable () -> Unit,
) = Column(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(rowSpacing),
    horizontalAlignment = Alignment.Start,
) {
    header()
    // The condition bar is composed only for CurrentCondition.LOW. For any other condition it is
    // skipped, and spacedBy adds no gap for it.
    if (state.condition == CurrentCondition.LOW) conditionBar()
    summary()
    chartSlot()
    // The rounded surface, with 20 dp corners, exists only in compact mode.
    if (compact) {
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surfaceContainerLow,
        ) {
        }
    }
}

/**
 * Order is header, content, a compact-only outlined card whose click reports LEVEL, then afterCard
 * and trailer.
 */
@Composable
internal fun outlinedCardSection(
    rowSpacing: androidx.compose.ui.unit.Dp,
    compact: Boolean,
    modifier: Modifier,
    onCardClick: (HistoryMetric) -> Unit,
    header: @Composable () -> Unit,
    content: @Composable () -> Unit,
    afterCard: @Composable () -> Unit,
    trailer: @Composable () -> Unit,
) = Column(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(rowSpacing),
    horizontalAlignment = Alignment.Start,
) {
    header()
    content()
    if (compact) {
        OutlinedCard(
            onClick = { onCardClick(HistoryMetric.LEVEL) },
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.outlinedCardColors(
                containerColor = MaterialTheme.colorScheme.surface,
            ),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
        }
    }
    // These two slots render in both modes, after the card whenever it is present.
    afterCard()
    trailer()
}

/**
 * The leading card gets a slightly larger share of the width. After the 24 dp gap, it takes
 * 1.02/2.02, about 50.5 percent, and the trailing card about 49.5 percent.
 */
@Composable
internal fun LazyItemScope.chartRowItem(
    leadingCard: @Composable (Modifier) -> Unit,
    trailingCard: @Composable (Modifier) -> Unit,
) = Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(24.dp),
    verticalAlignment = Alignment.Top,
) {
    // The weights only take effect if each slot applies the modifier it is given.
    leadingCard(Modifier.weight(1.02f))
    trailingCard(Modifier.weight(1f))
}
