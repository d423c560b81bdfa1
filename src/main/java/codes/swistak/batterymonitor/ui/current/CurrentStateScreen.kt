/*
 * Builds the current battery state screen from the snapshot, model and preference inputs, choosing
 * a subtitle from the loading, permission and error flags and resolving section labels first. It
 * then measures the available width to decide between a wide two-column look and a narrower or
 * compact one. Each card is wrapped in a composable lambda so it can be placed inside the left and
 * right column lambdas or handed over on its own, and currentStateScrollContent receives both
 * forms inside a single LazyColumn. One remembered expanded flag is shared by the primary-actions
 * section and the list section.
 */
package codes.swistak.batterymonitor.ui.current

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.logs.HistoryChartModel
import codes.swistak.batterymonitor.monitoring.presentation.MonitoringSnapshot
import codes.swistak.batterymonitor.ui.theme.BatterySpacing

@Composable
internal fun CurrentStateScreen(
    model: CurrentStateModel,
    snapshot: MonitoringSnapshot,
    loading: Boolean,
    error: String?,
    refreshDue: Boolean,
    onRefreshConsumed: () -> Unit,
    lastUpdated: Long?,
    preferences: CurrentPreferences,
    averageValue: Double?,
    chartModel: HistoryChartModel,
    onHistoryRange: (HistoryDateRange) -> Unit,
    onOpenDetails: () -> Unit,
    onShare: () -> Unit,
    onRefresh: () -> Unit,
    onPermissionRequest: () -> Unit,
    dataAccessRequired: Boolean,
) {
    // The wake effect is enabled exactly when preferences.allowSleep is false, and it is tied to
    // this composable's lifetime on screen.
    WakeLockEffect(enabled = !preferences.allowSleep)

    val resources = LocalResources.current
    val title = model.title
    // Branch order sets priority: loading beats a permission need, which beats an error, so
    // loading = true with a non-null error still shows the loading subtitle.
    val subtitle = when {
        loading -> stringResource(R.string.current_subtitle_loading)
        dataAccessRequired -> stringResource(R.string.current_subtitle_permission)
        error != null -> stringResource(R.string.current_subtitle_error)
        else -> stringResource(R.string.current_subtitle_live)
    }
    // The footer is the syncing label in every state; it does not change with loading or error.
    val footer = stringResource(R.string.current_syncing_label)
    val actions = currentActionsBySection(
        model = model,
        snapshot = snapshot,
        highlightPermission = dataAccessRequired,
    )
    // Labels are resolved here because stringResource must run during composition, giving one
    // label per section in the order currentActionsBySection returns them.
    val actionLabels = actions.map { section ->
        stringResource(section.titleRes)
    }
    // Indexes 0 to 2 need at least three sections; a shorter list throws IndexOutOfBoundsException
    // during composition.
    val primaryLabel = actionLabels[0]
    val secondaryLabel = actionLabels[1]
    val tertiaryLabel = actionLabels[2]
    // Created with remember and no keys, so it survives recomposition but is reset when the screen
    // leaves composition. The same state object goes to both the stats and list sections, so a
    // toggle in one is seen by the other.
    val expanded = remember { mutableStateOf(false) }
    val currentItems = model.items

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Two columns only when 800dp still fit after scaling by the font size.
        val wide = maxWidth >= 800.dp * LocalDensity.current.fontScale
        // Compact does not depend on wide: a 1300dp window at font scale 1.6 is wide (1300 ≥ 800 ×
        // 1.6 = 1280) and compact at once.
        val compact = maxWidth < 360.dp || LocalDensity.current.fontScale >= 1.6f
        // The column spacing widens to 19dp only in the two-column layout; otherwise it uses the
        // theme's normal gap.
        val spacing = if (wide) 19.dp else BatterySpacing.normal
        // These lambdas are rebuilt on each recomposition of the constraints scope, so they always
        // capture the current wide, compact and label values.
        val header: @Composable () -> Unit = {
            currentHeader(
                snapshot = snapshot,
                title = title,
                subtitle = subtitle,
                syncText = footer,
                wide = wide,
            )
        }
        val singleActionButton: @Composable () -> Unit = {
            SingleActionButton()
        }
        val stats: @Composable () -> Unit = {
            currentPrimaryActionsSection(
                wide = wide,
                expanded = expanded,
                primaryLabel = primaryLabel,
                secondaryLabel = secondaryLabel,
                tertiaryLabel = tertiaryLabel,
                model = model,
                onShare = onShare,
            )
        }
        val detail: @Composable () -> Unit = {
            currentStateDetailsSection(
                snapshot = snapshot,
                resources = resources,
                preferences = preferences,
            )
        }
        val current: @Composable () -> Unit = {
            currentStateListSection(
                currentItems = currentItems,
                compact = compact,
                expanded = expanded,
                wide = wide,
                related = averageValue,
            )
        }
        // The selected range is read back from chartModel.range, and changes leave only through
        // onHistoryRange, so the range is owned by whoever supplies chartModel.
        val historyChart: @Composable () -> Unit = {
            currentStateHistorySection(
                monitoringStrategy = preferences.backgroundMonitoringStrategy,
                historyRange = chartModel.range,
                chartModel = chartModel,
                onRangeChange = onHistoryRange,
                wide = wide,
            )
        }
        val historyControls: @Composable () -> Unit = {
            HistoryControlsSection(
                onRangeChange = onHistoryRange,
            )
        }
        val openDetails: @Composable () -> Unit = {
            OpenDetailsButton(
                onClick = onOpenDetails,
            )
        }
        // The caller supplies the column modifier through it, so the sizing of each column is
        // decided where the columns are placed.
        val leftColumn: @Composable (Modifier) -> Unit = {
            currentStateLeftColumn(
                spacing = spacing,
                headerContent = header,
                model = model,
                singleActionButton = singleActionButton,
                primaryActionsCard = stats,
                detailsCard = detail,
                wide = wide,
                modifier = it,
            )
        }
        // onHistoryRange reaches the right column twice: directly and inside historyControls.
        val rightColumn: @Composable (Modifier) -> Unit = {
            currentStateRightColumn(
                spacing = spacing,
                listCard = current,
                historyCard = historyChart,
                wide = wide,
                onRangeChange = onHistoryRange,
                historyControls = historyControls,
                openDetailsButton = openDetails,
                modifier = it,
            )
        }
        // Horizontal padding grows to xl in the wide layout, while vertical padding and the gap
        // between items stay fixed.
        LazyColumn(
            contentPadding = PaddingValues(
                horizontal = if (wide) BatterySpacing.xl else BatterySpacing.content,
                vertical = BatterySpacing.content,
            ),
            verticalArrangement = Arrangement.spacedBy(BatterySpacing.normal),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Both the assembled columns and every separate card are passed, together with the
            // refreshDue and onRefreshConsumed pair, so the scroll content has what it needs for
            // either arrangement.
            currentStateScrollContent(
                model = model,
                permissionRequired = dataAccessRequired,
                wide = wide,
                snapshot = snapshot,
                lastUpdated = lastUpdated,
                onRefresh = onRefresh,
                refreshDue = refreshDue,
                onPermissionRequest = onPermissionRequest,
                onRefreshConsumed = onRefreshConsumed,
                title = title,
                leftColumn = leftColumn,
                rightColumn = rightColumn,
                header = header,
                singleActionButton = singleActionButton,
                primaryActionsCard = stats,
                detailsCard = detail,
                currentSessionCard = current,
                historyCard = historyChart,
                historyControls = historyControls,
                openDetailsButton = openDetails,
            )
        }
    }
}
