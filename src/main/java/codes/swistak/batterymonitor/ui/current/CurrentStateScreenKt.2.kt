/*
 * Composable pieces of the current-battery-state screen: a scrollable detail panel for one metric,
 * an outlined card around the state summary, a history section that falls back to a button, a
 * reset button and a tappable status line. Each renders data and callbacks supplied by its caller.
 * Changes go back only through callbacks, so hideCapacity is read here but never written.
 */
package codes.swistak.batterymonitor.ui.current

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.logs.HistoryChartModel
import codes.swistak.batterymonitor.ui.theme.BatterySpacing

/**
 * Shows a metric's label, value, source and observation time, plus optional unit and
 * missing-reason lines. The remeasure button appears only for CURRENT measurements. The
 * hide-capacity button passes the negated current value to onHideCapacityChange, so true becomes
 * false, and the caller decides whether to store it.
 */
@Composable
internal fun ColumnScope.MetricDetailContent(
    detail: MetricDetail,
    stale: Boolean,
    onMeasureCurrent: () -> Unit,
    hideCapacity: MutableState<Boolean>,
    onHideCapacityChange: (Boolean) -> Unit,
) {
    // Scrolls vertically so long details stay reachable inside the surrounding column.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(BatterySpacing.content),
        verticalArrangement = Arrangement.spacedBy(BatterySpacing.sm),
    ) {
        Text(detail.display.label, style = MaterialTheme.typography.titleLarge)
        Text(detail.display.value, style = MaterialTheme.typography.headlineMedium)
        // The unit line and the missing-reason line are skipped when their value is null.
        detail.unit?.let { Text(stringResource(R.string.current_detail_unit, it)) }
        Text(stringResource(R.string.current_detail_source, detail.source))
        Text(stringResource(R.string.current_detail_time, formatTimestamp(detail.observedAtMillis)))
        detail.missingReason?.let { Text(it) }
        if (stale) Text(stringResource(R.string.current_stale))
        if (detail.measurement == CurrentMeasurement.CURRENT) {
            TextButton(onClick = onMeasureCurrent) { Text(stringResource(R.string.current_measure_again)) }
        }
        TextButton(onClick = { onHideCapacityChange(!hideCapacity.value) }) {
            Text(stringResource(R.string.current_hide_system_capacity))
        }
    }
}

/**
 * Wraps the summary content in a 24 dp rounded outlined card and forwards every argument unchanged
 * to CurrentStateCardContent.
 */
@Composable
internal fun CurrentStateCard(
    model: CurrentStateModel,
    stale: Boolean,
    hideCapacity: MutableState<Boolean>,
    value: String,
    action: String,
    freshness: String,
    onClick: () -> Unit,
) {
    OutlinedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.outlinedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        CurrentStateCardContent(stale, hideCapacity, value, action, freshness, model, onClick)
    }
}

@Composable
internal fun HistorySection(model: HistoryChartModel?, preferences: CurrentPreferences, stale: Boolean, onOpenHistory: (Boolean) -> Unit) {
    // Without logged entries a button is shown instead of the chart.
    if (!preferences.loggingEnabled || model == null || model.count <= 0L) {
        TextButton(onClick = { onOpenHistory(true) }) {
            // Only loggingEnabled chooses the label. Disabled logging shows the enable text, while
            // enabled logging with a null model or a zero count shows the plain history text. Both
            // cases call onOpenHistory with true.
            Text(stringResource(if (preferences.loggingEnabled) R.string.current_history else R.string.current_enable_history))
        }
        // The early return means HistoryChartCardContent only ever receives a non-null model with
        // a positive count.
        return
    }
    OutlinedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.outlinedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        HistoryChartCardContent(stale, model, preferences, onOpenHistory)
    }
}

@Composable
internal fun CurrentStateOutlinedButton(onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        // The label is capped at two lines and ellipsized, so long text cannot grow the button.
        Text(stringResource(R.string.current_reset), maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
internal fun LazyItemScope.CurrentConditionItem(model: CurrentStateModel, lastMonitorAtMillis: Long?, onRetry: () -> Unit, stale: Boolean) {
    // WAITING and DISABLED use fixed texts, while STALE and every other condition include the last
    // monitor time. That time may be null.
    val status = when (model.condition) {
        CurrentCondition.WAITING -> stringResource(R.string.current_waiting)
        CurrentCondition.DISABLED -> stringResource(R.string.current_monitor_disabled)
        CurrentCondition.STALE -> stringResource(R.string.current_last_reading, formatTimestamp(lastMonitorAtMillis))
        else -> stringResource(R.string.current_monitor_data, formatTimestamp(lastMonitorAtMillis))
    }
    // The stale flag, not model.condition, selects the error color, so a STALE condition with
    // stale false still uses the neutral color.
    val color = if (stale) {
        MaterialTheme.colorScheme.error
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    // The whole status text retries on tap and keeps a 48 dp minimum touch height.
    val clickable = Modifier.clickable(onClick = onRetry).heightIn(min = 48.dp)
    Text(
        status,
        modifier = clickable,
        color = color,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * The battery card's content: the level [value] large, the status line [action] (in the error
 * colour while [stale]) with a bolt while charging, and the remaining charge [freshness] unless
 * [hideCapacity] is set. A tap anywhere on it runs [onClick].
 */
@Composable
private fun CurrentStateCardContent(
    stale: Boolean,
    hideCapacity: MutableState<Boolean>,
    value: String,
    action: String,
    freshness: String,
    model: CurrentStateModel,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(BatterySpacing.normal),
        verticalArrangement = Arrangement.spacedBy(BatterySpacing.xs),
    ) {
        Text(
            stringResource(R.string.nav_battery_group),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(BatterySpacing.sm)) {
            Text(value, style = MaterialTheme.typography.displaySmall)
            if (model.condition == CurrentCondition.CHARGING || model.snapshot?.status == 2) {
                Icon(painterResource(R.drawable.ui_bolt), contentDescription = null, modifier = Modifier.size(24.dp))
            }
        }
        Text(
            action,
            style = MaterialTheme.typography.titleMedium,
            color = if (stale) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
        )
        if (!hideCapacity.value && freshness.isNotEmpty()) {
            Text(freshness, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** The 24 h level chart inside the history card, marked while the monitor's data is [stale]. */
@Composable
private fun ColumnScope.HistoryChartCardContent(
    stale: Boolean,
    model: HistoryChartModel,
    preferences: CurrentPreferences,
    onOpenHistory: (Boolean) -> Unit,
) {
    levelChartSection(compact = true, history = model, preferences = preferences) { onOpenHistory(false) }
    if (stale) {
        Text(
            stringResource(R.string.current_stale),
            modifier = Modifier.padding(start = 22.dp, end = 22.dp, bottom = 16.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )
    }
}
