/*
 * Renders one row of the battery history list in Compose: an icon chosen from the decoded status,
 * a title and a one-line metric summary, and a right-hand column with level, optional remaining
 * charge and timestamp. The owning class is built once with the list data, display settings and
 * shared state holders, and `Content(index)` is then called per row. Selection is read from
 * `stateDelegate` and only applies in two-pane mode. A tap writes the row's id and time into the
 * two mutable holders, which is how the row hands control to the details view.
 */
package codes.swistak.batterymonitor.ui.history

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.common.DisplayStrings
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryRecord
import codes.swistak.batterymonitor.logs.LogDatabase
import codes.swistak.batterymonitor.logs.LogRecord
import codes.swistak.batterymonitor.ui.components.groupedCardBorder
import codes.swistak.batterymonitor.ui.components.historyValue
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Holds everything a row needs so that `Content` takes only an index. `stateDelegate` is only
 * read, while `detailsIdDelegate` and `detailsTimeDelegate` are only written, from the click
 * handler.
 */
internal class HistoryItemsIndexedContent(
    private val items: List<HistoryRecord>,
    private val twoPane: Boolean,
    private val entries: List<LogRecord>,
    private val stateDelegate: State<HistoryUiState>,
    private val plugged: Array<String>,
    private val detailsIdDelegate: MutableState<Long?>,
    private val detailsTimeDelegate: MutableState<Long?>,
    private val boot: String,
    private val measurement: String,
    private val oldStatuses: Array<String>,
    private val statuses: Array<String>,
    private val unknown: String,
    private val fahrenheit: Boolean,
    private val locale: Locale,
    private val currentMultiplier: Int,
    private val context: Context,
    private val seconds: Boolean,
    private val zone: ZoneId
) {
    @Composable
    fun Content(index: Int) {
        val record = items[index]
        // A row counts as selected only in two-pane mode, where list and details are visible
        // together, and only when its id equals the selected point id; in single-pane mode every
        // row draws unselected.
        val selected = twoPane && stateDelegate.value.selectedPointId == record.id
        val titleColor =
            if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface
        val bodyColor =
            if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
        val first = index == 0
        val last = index == entries.lastIndex
        // Only the first and last rows of the group get rounded corners.
        val cornerShape = RoundedCornerShape(
            topStart = if (first) 20.dp else 0.dp,
            topEnd = if (first) 20.dp else 0.dp,
            bottomEnd = if (last) 20.dp else 0.dp,
            bottomStart = if (last) 20.dp else 0.dp
        )
        // The selected row swaps to the primary-container background, which is why title and body
        // colors above switch to onPrimaryContainer in the same case.
        val container =
            if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(cornerShape)
                .background(container)
                .groupedCardBorder(first, last, MaterialTheme.colorScheme.outlineVariant),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val logRecord = record.record
            val status = logRecord.status
            // [0] = charging state, [1] = plug type, [2] = extra state flag
            val details = LogDatabase.decodeStatus(status)
            // Checks run in order and the first match wins: status -1 gives the refresh icon
            // before the decoded fields are looked at, then state 0 with flag 0 gives the plug,
            // state 2 the bolt, state 5 the battery, and anything else the down arrow. For
            // example, decoded [2, 1, 0] shows the bolt.
            val icon =
                if (status == -1) R.drawable.ui_refresh else if (details[0] == 0 && details[2] == 0) R.drawable.ui_plug else if (details[0] == 2) R.drawable.ui_bolt else if (details[0] == 5) R.drawable.ui_battery else R.drawable.ui_down
            // Two cases get fixed titles, and every other status takes the route-status text cut
            // at the first " · ". If the text has no separator, `substringBefore` returns it
            // whole.
            val state = if (details[0] == 0 && details[2] == 0) {
                stringResource(R.string.history_disconnected)
            } else if (details[0] == 2 && details[2] == 0) {
                stringResource(R.string.history_charge_started)
            } else {
                historyRouteStatus(
                    boot,
                    measurement,
                    oldStatuses,
                    statuses,
                    plugged,
                    unknown,
                    logRecord
                )
                    .substringBefore(" · ")
            }
            // System events (status -1) show a fixed label instead of metrics, since a status of
            // -1 carries no charging details to summarize.
            val info = if (status == -1) {
                stringResource(R.string.history_system_event)
            } else {
                // `listOfNotNull` drops each metric whose value is null, so only the present parts
                // are joined with " · " in the order current, power, plug type, temperature,
                // voltage. For example, with only current and temperature known, the line reads
                // "<current> · <temperature>".
                var joined = listOfNotNull(
                    HistoryMetric.CURRENT.value(logRecord)
                        ?.let {
                            // Only current and power receive `currentMultiplier`; temperature and
                            // voltage are formatted without it.
                            historyValue(
                                it.toDouble(),
                                HistoryMetric.CURRENT,
                                fahrenheit,
                                locale,
                                currentMultiplier
                            )
                        },
                    HistoryMetric.POWER.value(logRecord)
                        ?.let {
                            historyValue(
                                it.toDouble(),
                                HistoryMetric.POWER,
                                fahrenheit,
                                locale,
                                currentMultiplier
                            )
                        },
                    plugged.getOrNull(details[1])
                        .takeIf { details[1] > 0 },
                    HistoryMetric.TEMPERATURE.value(logRecord)
                        ?.let {
                            historyValue(
                                it.toDouble(),
                                HistoryMetric.TEMPERATURE,
                                fahrenheit,
                                locale
                            )
                        },
                    HistoryMetric.VOLTAGE.value(logRecord)
                        ?.let {
                            historyValue(
                                it.toDouble(),
                                HistoryMetric.VOLTAGE,
                                fahrenheit,
                                locale
                            )
                        }
                ).joinToString(" · ")
                // If every metric was null the joined string is empty, and a fixed unavailable
                // text is shown instead.
                if (joined.length == 0) {
                    joined = stringResource(R.string.current_unavailable)
                }
                joined
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    // The id is written before the time; both holders are set on every tap,
                    // even when the row is already selected.
                    .clickable(onClick = EventDetailsClick(record, detailsIdDelegate, detailsTimeDelegate))
                    .then(
                        if (twoPane) {
                            // The selected semantics are added only in two-pane mode, where
                            // selection is visible; in single-pane mode no selected state is
                            // reported.
                            Modifier.semantics(properties = SelectedSemantics(selected))
                        } else {
                            Modifier
                        }
                    )
                    // Draws a 3 dp bar in the title color along the left edge of the selected
                    // row. `drawBehind` comes before `heightIn` and `padding` in the chain, so
                    // the bar covers the row's full height, padding included.
                    .drawBehind(EmphasisDraw(selected, titleColor))
                    .heightIn(min = 67.dp)
                    .padding(
                        horizontal = 13.dp,
                        vertical = 12.dp
                    ),
                horizontalArrangement = Arrangement.spacedBy(11.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon sits in a 12 dp rounded tile that turns primary when the row is
                // selected. Its content description is null, so the icon is decorative and the
                // title text carries the meaning.
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
                ) {
                    IconBadge(icon)()
                }
                // `weight(1f)` gives the text column all the width the icon tile and right column
                // leave over. The right column keeps its natural width, and the info line is
                // ellipsized to a single line.
                Column(
                    modifier = Modifier.weight(1.0f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        state,
                        color = titleColor,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        info,
                        color = bodyColor,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End
                ) {
                    Text(
                        historyValue(
                            HistoryMetric.LEVEL.value(logRecord),
                            HistoryMetric.LEVEL,
                            fahrenheit,
                            locale
                        ),
                        color = titleColor,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    val remaining = HistoryMetric.REMAINING_CHARGE.value(logRecord)
                    // The remaining-charge line appears only when the record has that value, so
                    // rows in the same list can differ in height.
                    if (remaining != null) {
                        Text(
                            historyValue(
                                remaining.toDouble(),
                                HistoryMetric.REMAINING_CHARGE,
                                fahrenheit,
                                locale
                            ),
                            color = bodyColor,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // `logRecord.time` is used as epoch milliseconds for `Date`, and the `ZoneId`
                    // is converted to a `TimeZone` so the time is formatted in the configured zone
                    // rather than the device default.
                    Text(
                        DisplayStrings.formatTime(
                            context,
                            Date(logRecord.time),
                            seconds,
                            TimeZone.getTimeZone(zone)
                        ),
                        color = bodyColor,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Every row except the last draws a bottom divider, so adjacent rows in the grouped
            // card are separated without a trailing line under the final row.
            if (!last) {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            }
        }
    }
}
