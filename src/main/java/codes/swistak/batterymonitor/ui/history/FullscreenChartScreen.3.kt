/*
 * Compose building blocks for the fullscreen history chart's settings: a scrollable body whose
 * options depend on the open picker, and a one-line selector row. All chart settings arrive as
 * MutableState holders owned by the caller. Each radio row reads the current value through a
 * getter helper and writes through a matching select helper, so a selection updates the caller's
 * state and triggers recomposition. Logarithmic scaling is offered but disabled when logAvailable
 * is false.
 */
package codes.swistak.batterymonitor.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.ui.theme.BatterySpacing

// Scrollable picker content: lists the options of the open picker, or the
// drawing style and value scale settings when no known picker is selected.
@Composable
private fun fullscreenChartContent(
    typography: Typography,
    scheme: ColorScheme,
    logAvailable: Boolean,
    uiState: FullscreenChartUiState,
    drawingStyleState: MutableState<ChartDrawingStyle>,
    scaleModeState: MutableState<ChartScaleMode>,
    valueScaleState: MutableState<ChartValueScale>,
    primaryMetricState: MutableState<HistoryMetric>,
    comparisonState: MutableState<HistoryMetric?>,
    selectedPickerState: MutableState<String?>
) {
    // The scroll state is remembered, so the scroll position survives recomposition. Scrolling
    // keeps long option lists reachable, such as one row per HistoryMetric entry.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // Picker kinds are matched as literal strings. A kind not listed here, including the
        // result when nothing is open, falls through to the display-settings branch, so a new
        // picker needs its own case.
        when (selectedPickerKind(selectedPickerState)) {
            "metric" -> HistoryMetric.entries.forEach { metric ->
                ChartRadioItem(
                    label = primaryMetricLabel(metric),
                    selected = primaryMetric(primaryMetricState) == metric,
                    onClick = { selectPrimaryMetric(metric, primaryMetricState) }
                )
            }

            "comparison" -> {
                // This row stands for a null comparison and is listed before the metrics. It shows
                // as selected exactly when the comparison state holds null.
                ChartRadioItem(
                    label = stringResource(R.string.history_chart_no_comparison),
                    selected = comparisonMetric(comparisonState) == null,
                    onClick = { selectNoComparison(comparisonState) }
                )
                // The chart's own metric (uiState.metric) is filtered out so a metric is never
                // compared with itself. With N metric entries, the picker shows N-1 metric rows
                // plus the row above.
                HistoryMetric.entries.filter { it != uiState.metric }
                    .forEach { metric ->
                        ChartRadioItem(
                            label = metricLabel(metric),
                            selected = comparisonMetric(comparisonState) == metric,
                            onClick = {
                                selectComparisonMetric(
                                    metric,
                                    comparisonState
                                )
                            }
                        )
                    }
            }

            "scale" -> ChartScaleMode.entries.forEach { mode ->
                ChartRadioItem(
                    label = scaleLabel(mode),
                    selected = scaleMode(scaleModeState) == mode,
                    onClick = { selectScaleMode(mode, scaleModeState) }
                )
            }

            else -> {
                // Section header for the drawing-style radio group.
                Text(
                    stringResource(R.string.history_chart_display_style),
                    style = typography.labelMedium
                )
                // Only CONNECTED gets the connected label; every other ChartDrawingStyle entry is
                // labelled as points.
                ChartDrawingStyle.entries.forEach { style ->
                    ChartRadioItem(
                        label = stringResource(
                            if (style == ChartDrawingStyle.CONNECTED) R.string.history_chart_connected else R.string.history_chart_points
                        ),
                        selected = drawingStyle(drawingStyleState) == style,
                        onClick = { selectDrawingStyle(style, drawingStyleState) }
                    )
                }
                Text(
                    stringResource(R.string.history_chart_value_scale),
                    style = typography.labelMedium
                )
                // LINEAR is always enabled, and every other scale is enabled only when
                // logAvailable is true. For example, with logAvailable false the logarithmic row
                // still appears but cannot be picked.
                ChartValueScale.entries.forEach { scale ->
                    ChartRadioItem(
                        label = stringResource(
                            if (scale == ChartValueScale.LINEAR) R.string.history_chart_linear else R.string.history_chart_logarithmic
                        ),
                        selected = valueScale(valueScaleState) == scale,
                        enabled = scale == ChartValueScale.LINEAR || logAvailable,
                        onClick = { selectValueScale(scale, valueScaleState) }
                    )
                }
                // This note appears only when logAvailable is false, explaining the disabled
                // logarithmic row above it.
                if (!logAvailable)
                    Text(
                        stringResource(R.string.history_chart_log_unavailable),
                        style = typography.bodySmall,
                        color = scheme.onSurfaceVariant
                    )
            }
        }
    }
}

/**
 * A compact selector row: an optional plus icon, a single-line label, and a trailing down arrow.
 * Its text style comes from MaterialTheme rather than from a passed-in Typography.
 */
@Composable
private fun chartSelectorRow(label: String, showPlus: Boolean) {
    Row(
        Modifier.padding(horizontal = BatterySpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(BatterySpacing.xs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showPlus)
            // Both icons have a null contentDescription, so accessibility services skip them and
            // the label text carries the meaning.
            Icon(
                painterResource(R.drawable.ui_plus),
                contentDescription = null,
                Modifier.size(18.dp)
            )
        // weight(1f) gives the label all the width the icons leave. Together with maxLines = 1 and
        // an ellipsis, this keeps long labels from pushing the down arrow off the row.
        Text(
            label,
            Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelLarge
        )
        Icon(
            painterResource(R.drawable.ui_down),
            contentDescription = null,
            Modifier.size(18.dp)
        )
    }
}
