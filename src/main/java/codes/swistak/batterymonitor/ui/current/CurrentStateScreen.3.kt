/*
 * Composable helpers for the current-state screen: a timestamp formatter, a scrolling details
 * panel that explains the active prediction, and a compact summary block. The summary's header row
 * has an info button that flips the caller's shared expanded flag through toggleExpanded. Below it
 * comes the method name with an optional styled time, then a wrapping row filled by
 * predictionFlowItems. Both panels take the caller's ColumnScope and run inside it, so they are
 * meant to be called from within a Column.
 */
package codes.swistak.batterymonitor.ui.current

import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.common.DisplayStrings
import codes.swistak.batterymonitor.monitoring.presentation.PredictionSnapshot
import codes.swistak.batterymonitor.ui.components.TooltipIconButton
import codes.swistak.batterymonitor.ui.theme.BatterySpacing
import java.util.Date

// Shows a positive timestamp as "date time", anything else as the unknown status text.
@Composable
fun formatTimestamp(timestamp: Long?): String {
    // The context is read up front because composition locals can only be read inside a
    // composable; it supplies the locale-aware date format and the time formatting.
    val context = LocalContext.current
    // Null, 0 and negative values all fall through to the unknown text, while 1000 becomes a Date
    // one second after the epoch, formatted as the date, a space, then the time.
    return timestamp
        ?.takeIf { it > 0L }
        ?.let { millis ->
            val date = Date(millis)
            "${DateFormat.getDateFormat(context).format(date)} ${DisplayStrings.formatTime(context, date)}"
        }
        ?: stringResource(R.string.status_unknown)
}

/**
 * Builds the expanded explanation: a title, the method, the target percent, the snapshot time and
 * two fixed texts, stacked in a column that scrolls when it outgrows its space.
 */
@Composable
internal fun predictionDetailsContent(
    methodName: String,
    diagnosticSummary: PredictionSnapshot?,
    recordedAtTimestamp: Long?,
    columnScope: ColumnScope,
) {
    // Runs the body with the caller's ColumnScope as the receiver.
    with(columnScope) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(BatterySpacing.content),
            verticalArrangement = Arrangement.spacedBy(BatterySpacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.time_remaining),
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = stringResource(R.string.current_prediction_method, methodName),
            )
            // With no snapshot, the target line still shows and reads 0.
            Text(
                text = stringResource(
                    R.string.current_prediction_target,
                    diagnosticSummary?.targetPercent ?: 0,
                ),
            )
            // The snapshot time goes through formatTimestamp, so a missing or non-positive time
            // shows the unknown status text.
            Text(
                text = stringResource(
                    R.string.current_prediction_snapshot_time,
                    formatTimestamp(recordedAtTimestamp),
                ),
            )
            Text(
                text = stringResource(R.string.current_prediction_diagnostics),
            )
            Text(
                text = stringResource(R.string.current_prediction_explanation),
            )
        }
    }
}

/**
 * Renders the collapsed summary: a label with an info toggle, the prediction headline, then
 * warning and action items that wrap across lines.
 */
@Composable
internal fun currentStateSummary(
    isLandscape: Boolean,
    expanded: MutableState<Boolean>,
    methodName: String,
    timeText: String,
    warningText: String,
    state: CurrentStateModel,
    onToggleFullRange: () -> Unit,
    columnScope: ColumnScope,
) {
    with(columnScope) {
        Column(
            modifier = Modifier.padding(
                horizontal = if (isLandscape) 24.dp else 17.dp,
                vertical = if (isLandscape) 22.dp else 13.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the label take the leftover width, which pushes the info button
                // to the row's end.
                Text(
                    text = stringResource(R.string.time_remaining),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                TooltipIconButton(
                    tooltip = stringResource(R.string.time_remaining),
                    onClick = { toggleExpanded(expanded) },
                    icon = {
                        Icon(
                            imageVector = Icons.Outlined.Info,
                            contentDescription = stringResource(R.string.time_remaining),
                        )
                    },
                )
            }

            val summary = buildAnnotatedString {
                append(methodName)
                // A blank time appends nothing and leaves only the method name; for example,
                // method "A" with time "2h" gives "A 2h", with the time styled as bodyLarge inside
                // the headline text.
                if (timeText.isNotBlank()) {
                    withStyle(MaterialTheme.typography.bodyLarge.toSpanStyle()) {
                        append(" $timeText")
                    }
                }
            }
            Text(
                summary,
                style = if (isLandscape) {
                    // Landscape enlarges the headline to 33 sp with a 44 sp line height.
                    MaterialTheme.typography.headlineMedium.copy(fontSize = 33.sp, lineHeight = 44.sp)
                } else {
                    MaterialTheme.typography.headlineMedium
                },
            )

            // Items on each line are spread with SpaceBetween, and wrapped lines sit 4 dp apart.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Runs inside the FlowRow's scope, so each item it emits becomes one wrapping
                // cell.
                predictionFlowItems(warningText, state, onToggleFullRange)
            }
        }
    }
}

private fun toggleExpanded(expanded: MutableState<Boolean>) {
    expanded.value = !expanded.value
}

/**
 * The items under the prediction headline: the explanation [warningText] when there is one, and
 * the switch between the configured target and the full range when [state] offers it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.predictionFlowItems(
    warningText: String,
    state: CurrentStateModel,
    onToggleFullRange: () -> Unit,
) {
    if (warningText.isNotBlank()) {
        Text(
            warningText,
            modifier = Modifier.align(Alignment.CenterVertically),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    val alternative = state.alternativeTargetPercent
    when {
        !state.fullRangeAvailable -> Unit
        state.showingFullRange -> CurrentStateOutlinedButton(onToggleFullRange)
        alternative != null -> TextButton(onClick = onToggleFullRange) {
            Text(stringResource(R.string.current_show_to_target, alternative))
        }
    }
}
