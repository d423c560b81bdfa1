/*
 * Builds the Compose screen where a home-screen widget is set up before it is saved. The working
 * WidgetConfiguration lives in saved state in its encoded form. Every control copies it with one
 * field changed and writes it back through onConfigurationChange, which recomposes the whole
 * screen. Preview data and the target size load independently; once both exist, a RemoteViews
 * preview is built off the main thread and drawn by WidgetPreview inside a scaled
 * AppWidgetHostView. ChoiceField and MetricSelection are the reusable controls, and Save hands the
 * current configuration to a suspend callback and shows an error if that callback throws.
 */
package codes.swistak.batterymonitor.ui.widgets

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetProviderInfo
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.ui.components.NumericInputResult
import codes.swistak.batterymonitor.ui.components.TooltipIconButton
import codes.swistak.batterymonitor.ui.components.parseLocalizedInt
import codes.swistak.batterymonitor.ui.theme.BatterySpacing
import codes.swistak.batterymonitor.ui.theme.Brightness
import codes.swistak.batterymonitor.ui.theme.ColorSource
import codes.swistak.batterymonitor.widgets.WidgetConfiguration
import codes.swistak.batterymonitor.widgets.WidgetFamily
import codes.swistak.batterymonitor.widgets.WidgetMetric
import codes.swistak.batterymonitor.widgets.WidgetPreviewData
import codes.swistak.batterymonitor.widgets.WidgetSize
import codes.swistak.batterymonitor.widgets.WidgetSizes
import codes.swistak.batterymonitor.widgets.WidgetStatusExtra
import codes.swistak.batterymonitor.widgets.WidgetTapAction
import codes.swistak.batterymonitor.widgets.WidgetUpdateDispatcher
import codes.swistak.batterymonitor.widgets.WidgetConfigurationKt.trendMetricLabel
import codes.swistak.batterymonitor.widgets.WidgetConfigurationKt.trendRangeLabel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.NumberFormat
import kotlin.math.roundToInt

/**
 * Hosts the whole configuration flow for one widget id. widgetId keys every saved state, so
 * another widget id starts again from initialConfiguration. Cancel and Save are delegated to the
 * caller; this function never finishes anything itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WidgetConfigurationScreen(
    widgetId: Int,
    family: WidgetFamily,
    appWidgetInfo: AppWidgetProviderInfo,
    initialConfiguration: WidgetConfiguration,
    onCancel: () -> Unit,
    onWidgetConfigurationSave: suspend (WidgetConfiguration) -> Boolean,
) {
    // Holds the configuration in its encoded form inside rememberSaveable. Edits therefore survive
    // recreation of the screen, and the state is rebuilt from initialConfiguration only when
    // widgetId changes.
    var configuration by
        rememberSaveable(widgetId) { mutableStateOf(initialConfiguration.encode()) }
    // Decodes on every recomposition. If the saved form no longer decodes, the screen falls back
    // to initialConfiguration rather than failing.
    val widgetConfiguration = WidgetConfiguration.decode(configuration) ?: initialConfiguration
    // This is the single write path for edits. Each control passes a full copy, so the last copy
    // written wins.
    val onConfigurationChange: (WidgetConfiguration) -> Unit = {
        configuration = it.encode()
    }
    val context = LocalContext.current
    // For every family except TREND the hours are null, so changing the trend range doesn't reload
    // preview data for those families.
    val historyPreviewHours = widgetConfiguration.trendHours.takeIf { family == WidgetFamily.TREND }
    // Restart loading the preview data whenever the trend range or metric changes
    val previewData: WidgetPreviewData? by
        key(historyPreviewHours, widgetConfiguration.trendMetric) {
            // The key() wrapper gives a fresh produceState group on each change. That group starts
            // at null, so the preview producer below waits until the new data arrives.
            produceState<WidgetPreviewData?>(null, context) {
                value = WidgetUpdateDispatcher.previewData(context, historyPreviewHours, widgetConfiguration.trendMetric)
            }
        }
    // Also passed as a key to the preview producer, so a change in locale, orientation or other
    // configuration rebuilds the RemoteViews.
    val latestPreviewConfiguration = LocalConfiguration.current
    val orientation = latestPreviewConfiguration.orientation
    // Resolved on the IO dispatcher and keyed by orientation, so rotating the device recomputes
    // the size the preview is rendered at.
    val targetSize by
        produceState<WidgetSize?>(null, context, widgetId, family, orientation) {
            value =
                withContext(Dispatchers.IO) {
                    loadTargetSize(context, widgetId, family, orientation)
                }
        }
    // Rebuilds the preview whenever the configuration, data, size or device configuration changes.
    // The pair keeps the size and the views it was built for together.
    val preview by
        produceState<Pair<WidgetSize, RemoteViews?>?>(
            null,
            context,
            family,
            widgetConfiguration,
            previewData,
            targetSize,
            latestPreviewConfiguration,
        ) {
            // Both inputs must be present. Returning early leaves the state holding whatever
            // preview was produced last, which is null on first entry.
            val data = previewData ?: return@produceState
            val size = targetSize ?: return@produceState
            value =
                withContext(Dispatchers.IO) {
                    loadWidgetPreview(
                        size = size,
                        context = context,
                        family = family,
                        draft = widgetConfiguration,
                        data = data,
                    )
                }
        }
    // Until a preview exists, the family's default size is laid out with no RemoteViews.
    // WidgetPreview then only reserves the space.
    val (renderingSize, configuredPreview) =
        preview ?: (WidgetSizes.default(family) to null)

    val locale = latestPreviewConfiguration.locales[0]
    // Grouping is turned off so the opacity text never gains separators and round-trips through
    // parseLocalizedInt with the same locale.
    val numberFormat = remember(locale) {
        NumberFormat.getIntegerInstance(locale).apply {
            isGroupingUsed = false
        }
    }
    // Keeps the raw text apart from the configuration. Partial or out-of-range input such as an
    // empty field can then stay on screen, while only values that parse as Valid reach the
    // configuration.
    var opacityInput by rememberSaveable(widgetId) {
        mutableStateOf(numberFormat.format(widgetConfiguration.backgroundOpacityPercent))
    }
    // Null whenever the text isn't a Valid result. Null disables Save and puts the field into its
    // error state.
    val parsedOpacity =
        (parseLocalizedInt(opacityInput, locale, 0, 100, 1) as? NumericInputResult.Valid)?.value
    // This one label serves both as the text field label and as the slider's accessibility
    // description.
    val clearedDescription = stringResource(R.string.widget_background_opacity)
    // A plain remember, so a recreated screen starts out not saving. showError below is saveable
    // and does survive recreation.
    val isSaving = remember { mutableStateOf(false) }
    val showError = rememberSaveable(widgetId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Back navigation is swallowed while a save is in progress
    BackHandler(enabled = isSaving.value) { }
    Scaffold(
        modifier = Modifier
            .imePadding(),
        topBar = {
            TopAppBar(
                title = {
                    Text(stringResource(R.string.cancel))
                },
                navigationIcon = {
                    TooltipIconButton(
                        stringResource(R.string.cancel),
                        onCancel,
                        enabled = !isSaving.value,
                        icon = { Icon(painterResource(R.drawable.ui_close), contentDescription = null) },
                    )
                },
            )
        },
        bottomBar = {
            Surface(
                tonalElevation = 2.dp,
            ) {
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .navigationBarsPadding()
                            .padding(
                                20.dp
                            ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Appears only after a failed save and is cleared at the start of the next
                    // attempt.
                    if (showError.value) {
                        Text(
                            stringResource(R.string.widget_save_failed),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    // Save needs three things: no save in flight, parseable opacity text, and a
                    // configuration that passes isValid. Parseable text matters even though the
                    // configuration already holds the last valid number.
                    val saveEnabled = !isSaving.value && parsedOpacity != null && widgetConfiguration.isValid()

                    // Sets isSaving before launching, which disables the button and back at once
                    // and so prevents double submits. Only the failure branch resets it.
                    Button(
                        onClick = {
                            isSaving.value = true
                            showError.value = false
                            scope.launch {
                                // Any exception from the callback is turned into the error message
                                // and re-enables the controls, so the user can retry.
                                runCatching {
                                    saveWidgetDraft(
                                        onWidgetConfigurationSave,
                                        widgetConfiguration,
                                        showError,
                                        isSaving,
                                    )
                                }.onFailure {
                                    showError.value = true
                                    isSaving.value = false
                                }
                            }
                        },
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp),
                        enabled = saveEnabled,
                    ) {
                        Text("Save")
                    }
                }
            }
        },
        content = { paddingValues ->
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(paddingValues)
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The light background is always drawn. Both previews share the same size and
                // RemoteViews.
                WidgetPreview(appWidgetInfo, Color(0xFFE1E8EF), renderingSize, configuredPreview)
                // When opacity is zero the widget has no backdrop of its own, so a second, dark
                // preview shows how it reads on dark wallpaper.
                if (widgetConfiguration.backgroundOpacityPercent == 0) {
                    // A fully transparent widget is also previewed on a dark background
                    WidgetPreview(appWidgetInfo, Color(0xFF17232D), renderingSize, configuredPreview)
                    Text(
                        stringResource(R.string.widget_transparent_warning),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Text(
                    stringResource(R.string.widget_preview_note),
                    style = MaterialTheme.typography.bodySmall,
                )
                HorizontalDivider()
                // Only the controls for the widget's own family are shown. The fields of other
                // families stay unchanged in the copy.
                when (family) {
                    WidgetFamily.STATUS -> {
                        // Each WidgetStatusExtra entry is paired with its label. The exhaustive
                        // when forces a label for any new entry.
                        ChoiceField(
                            stringResource(R.string.widget_status_extra),
                            widgetConfiguration.statusExtra,
                            WidgetStatusExtra.entries.map { extra ->
                                extra to stringResource(
                                    when (extra) {
                                        WidgetStatusExtra.NONE -> R.string.settings_restore_none
                                        WidgetStatusExtra.TEMPERATURE -> R.string.current_temperature
                                        WidgetStatusExtra.REMAINING_CHARGE -> R.string.remaining_charge
                                    },
                                )
                            },
                        ) { extra ->
                            onConfigurationChange(widgetConfiguration.copy(statusExtra = extra))
                        }
                    }

                    WidgetFamily.MEASUREMENTS -> {
                        // Selection and ordering of metrics are delegated to MetricSelection,
                        // which writes back through the same callback.
                        MetricSelection(widgetConfiguration, onConfigurationChange)
                    }

                    WidgetFamily.TREND -> {
                        // Changing the metric also changes the key of the preview-data producer
                        // above, so new history is loaded.
                        ChoiceField(
                            stringResource(R.string.current_measurements),
                            widgetConfiguration.trendMetric,
                            HistoryMetric.entries.map { metric ->
                                metric to stringResource(trendMetricLabel(metric))
                            },
                        ) { metric ->
                            onConfigurationChange(widgetConfiguration.copy(trendMetric = metric))
                        }
                        // Only 24, 72 and 168 hours are offered. ChoiceField looks up the current
                        // value among its choices, so trendHours has to be one of these three.
                        ChoiceField(
                            stringResource(R.string.history_range),
                            widgetConfiguration.trendHours,
                            listOf(24, 72, 168).map { hours ->
                                hours to stringResource(trendRangeLabel(hours))
                            },
                        ) { hours ->
                            onConfigurationChange(widgetConfiguration.copy(trendHours = hours))
                        }
                        // The whole row is the toggle target, at least 48 dp tall. The Checkbox
                        // gets a null callback so it only draws the state and doesn't take a
                        // second click.
                        Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp)
                                    .toggleable(
                                        value = widgetConfiguration.showYAxisLabels,
                                        role = Role.Checkbox,
                                        onValueChange = {
                                            onConfigurationChange(widgetConfiguration.copy(showYAxisLabels = it))
                                        },
                                    ),
                            horizontalArrangement = Arrangement.spacedBy(BatterySpacing.sm),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(
                                checked = widgetConfiguration.showYAxisLabels,
                                onCheckedChange = null,
                            )
                            Text(stringResource(R.string.widget_y_axis_labels))
                        }
                    }
                }
                // The trend widget only shows temperatures when the temperature metric is charted
                if (family != WidgetFamily.TREND || widgetConfiguration.trendMetric == HistoryMetric.TEMPERATURE) {
                    // A null unit means the app's own temperature setting is followed.
                    ChoiceField(
                        stringResource(R.string.pref_temperature_unit),
                        widgetConfiguration.temperatureUnit,
                        listOf(
                            null to stringResource(R.string.widget_follow_app),
                            "celsius" to stringResource(R.string.celsius),
                            "fahrenheit" to stringResource(R.string.fahrenheit),
                        ),
                    ) { unit ->
                        onConfigurationChange(widgetConfiguration.copy(temperatureUnit = unit))
                    }
                }
                // Null again means follow the app. The other entries map straight to the app's
                // Brightness values.
                ChoiceField(
                    stringResource(R.string.settings_brightness),
                    widgetConfiguration.brightness,
                    listOf(
                        null to stringResource(R.string.widget_follow_app),
                        Brightness.System to stringResource(R.string.settings_brightness_system),
                        Brightness.Light to stringResource(R.string.settings_brightness_light),
                        Brightness.Dark to stringResource(R.string.settings_brightness_dark),
                        Brightness.TrueBlack to stringResource(R.string.settings_brightness_true_black),
                    ),
                ) { brightness ->
                    onConfigurationChange(widgetConfiguration.copy(brightness = brightness))
                }
                // Null follows the app's palette; Dynamic and BatteryBlue pin the widget to one
                // palette.
                ChoiceField(
                    stringResource(R.string.settings_color_palette),
                    widgetConfiguration.colorSource,
                    listOf(
                        null to stringResource(R.string.widget_follow_app),
                        ColorSource.Dynamic to stringResource(R.string.settings_color_palette_material_you),
                        ColorSource.BatteryBlue to stringResource(R.string.settings_color_palette_battery_blue),
                    ),
                ) { source ->
                    onConfigurationChange(widgetConfiguration.copy(colorSource = source))
                }
                // Dynamic colour is a feature of Android 12 (API 31, S) and later, so older
                // devices see a note under the palette choice.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    Text(
                        stringResource(R.string.settings_color_palette_unavailable),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Column {
                    // Each keystroke updates the text. The configuration changes only when the
                    // text parses as Valid, so typing "4" then "45" writes 4 and then 45, while
                    // clearing the field writes nothing.
                    OutlinedTextField(
                        value = opacityInput,
                        onValueChange = { input ->
                            opacityInput = input
                            (parseLocalizedInt(input, locale, 0, 100, 1) as? NumericInputResult.Valid)?.let {
                                onConfigurationChange(
                                    widgetConfiguration.copy(backgroundOpacityPercent = it.value),
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(clearedDescription) },
                        suffix = {
                            // Locale-specific percent sign without the digits
                            Text(
                                NumberFormat.getPercentInstance(locale).format(1L)
                                    .filterNot { it.isDigit() }
                                    .trim(),
                            )
                        },
                        supportingText = {
                            if (parsedOpacity == null) {
                                // Shown together with isError while the text doesn't parse, which
                                // also keeps Save disabled.
                                Text(stringResource(R.string.widget_background_opacity_error))
                            }
                        },
                        isError = parsedOpacity == null,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done,
                        ),
                        singleLine = true,
                    )
                    // steps = 99 over 0..100 gives 101 stops, one per whole percent. The value is
                    // still rounded, so 42.6 becomes 43, and the text field is rewritten to "43"
                    // so both controls agree.
                    Slider(
                        value = widgetConfiguration.backgroundOpacityPercent.toFloat(),
                        onValueChange = { value ->
                            val rounded = value.roundToInt()
                            opacityInput = numberFormat.format(rounded)
                            onConfigurationChange(widgetConfiguration.copy(backgroundOpacityPercent = rounded))
                        },
                        modifier = Modifier.semantics {
                            // Gives the slider the same spoken label as the text field, because
                            // the slider has no visible label of its own.
                            contentDescription = clearedDescription
                        },
                        valueRange = 0f..100f,
                        steps = 99,
                    )
                }
                // Every family offers the current state and history. Measurement details are added
                // for all families except STATUS.
                val tapActions = buildList {
                    addAll(
                        listOf(
                            WidgetTapAction.CURRENT_STATE to stringResource(R.string.tab_current_info),
                            WidgetTapAction.HISTORY to stringResource(R.string.tab_history),
                        ),
                    )
                    // STATUS widgets get only two tap actions.
                    if (family != WidgetFamily.STATUS) {
                        add(WidgetTapAction.MEASUREMENT to stringResource(R.string.widget_measurement_details))
                    }
                }
                // If the stored action isn't offered for this family, for example MEASUREMENT on
                // STATUS, CURRENT_STATE is displayed. This keeps ChoiceField's lookup from
                // failing. The stored value changes only when the user picks an entry.
                ChoiceField(
                    stringResource(R.string.widget_tap_action),
                    widgetConfiguration.tapAction.takeIf { action -> tapActions.any { it.first == action } }
                        ?: WidgetTapAction.CURRENT_STATE,
                    tapActions,
                ) { action ->
                    onConfigurationChange(widgetConfiguration.copy(tapAction = action))
                }
            }
        },
    )
}

/**
 * Lists every metric in configuration.metricOrder, each with a checkbox and buttons to move it up
 * or down. Every action produces a new configuration through toggleMetric or moveMetric and passes
 * it to onConfigurationChange.
 */
@Composable
fun MetricSelection(
    configuration: WidgetConfiguration,
    onConfigurationChange: (WidgetConfiguration) -> Unit,
) {
    Column(
        modifier =
            Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.widget_metric_selection),
            style = MaterialTheme.typography.labelLarge,
        )
        Text(
            stringResource(R.string.widget_metric_selection_hint),
            style = MaterialTheme.typography.bodySmall,
        )
        // The list is iterated in the stored order, so its position in that order is what the move
        // buttons are enabled against.
        configuration.metricOrder.forEachIndexed { index, metric ->
            key(metric) {
                val checked = configuration.selectedMetrics.contains(metric)
                // Whether a row can be toggled is decided entirely by canToggleMetric. A disabled
                // row greys out both its checkbox and its click target.
                val enabled = configuration.canToggleMetric(metric)
                val label = metricLabel(metric)
                // Both move descriptions include the metric's label, so screen readers can tell
                // the buttons of different rows apart.
                val moveUp = stringResource(R.string.settings_move_item_up, label)
                val moveDown = stringResource(R.string.settings_move_item_down, label)

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) lets the toggle row take all the width the two fixed-size buttons
                    // leave over.
                    Row(
                        modifier =
                            Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp)
                                .toggleable(
                                    value = checked,
                                    enabled = enabled,
                                    role = Role.Checkbox,
                                    onValueChange = {
                                        onConfigurationChange(configuration.toggleMetric(metric))
                                    },
                                ),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(BatterySpacing.sm),
                    ) {
                        Checkbox(
                            checked = checked,
                            onCheckedChange = null,
                            enabled = enabled,
                        )
                        Text(label)
                    }

                    // An offset of -1 moves the metric one place earlier. The button is disabled
                    // on the first row, so moveMetric isn't asked to move past the start.
                    TooltipIconButton(
                        tooltip = moveUp,
                        onClick = {
                            onConfigurationChange(configuration.moveMetric(metric, -1))
                        },
                        enabled = index > 0,
                        icon = { Icon(painterResource(R.drawable.ui_up), contentDescription = moveUp) },
                    )

                    // An offset of 1 moves the metric one place later, and the button is disabled
                    // on the last row.
                    TooltipIconButton(
                        tooltip = moveDown,
                        onClick = {
                            onConfigurationChange(configuration.moveMetric(metric, 1))
                        },
                        enabled = index < configuration.metricOrder.lastIndex,
                        icon = { Icon(painterResource(R.drawable.ui_down), contentDescription = moveDown) },
                    )
                }
            }
        }
    }
}

/**
 * Draws RemoteViews inside a real AppWidgetHostView on a coloured rounded backdrop. The view is
 * laid out at the widget's own size and then shrunk to fit the width. The whole box is announced
 * once, as the preview description.
 */
@Composable
fun WidgetPreview(
    appWidgetInfo: AppWidgetProviderInfo,
    containerColor: Color,
    renderingSize: WidgetSize,
    remoteViews: RemoteViews?,
) {
    val preview = stringResource(R.string.widget_preview)
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(containerColor, MaterialTheme.shapes.medium)
                .padding(12.dp)
                .semantics {
                    contentDescription = preview
                },
        contentAlignment = Alignment.Center,
    ) {
        // The factory runs once per composition. The update block then applies the latest
        // RemoteViews each time it runs, and skips null so nothing is applied before a preview
        // exists.
        AndroidView(
            factory = { context ->
                WidgetPreviewHostView(context).apply {
                    // Descendants are hidden from accessibility, so the inflated widget content
                    // isn't read out piece by piece and the Box's single description is read
                    // instead.
                    importantForAccessibility =
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                    // The provider info is bound before any RemoteViews are applied in the update
                    // block.
                    setAppWidget(0, appWidgetInfo)
                    setPadding(0, 0, 0, 0)
                }
            },
            modifier =
                // Render at the widget's real size, then scale down to fit the available width
                Modifier.layout { measurable, constraints ->
                    val targetWidth = renderingSize.widthDp.dp.roundToPx()
                    // The width and height are the widget's dp size converted to pixels for the
                    // current density.
                    val targetHeight = renderingSize.heightDp.dp.roundToPx()
                    // The view is always measured at exactly the widget's size, whatever space the
                    // parent offers, so the layout inside the widget matches the real widget.
                    val placeable =
                        measurable.measure(
                            Constraints.fixed(
                                width = targetWidth,
                                height = targetHeight,
                            ),
                        )
                    // The preview is scaled down only, never up. For example, a 400 px widget in
                    // 300 px of width gets a scale of 0.75, while a 200 px widget stays at 1.
                    val scale =
                        minOf(
                            1f,
                            constraints.maxWidth.toFloat() / targetWidth,
                        )
                    // The size reported to the parent is the scaled size, for example 300 by 0.75
                    // times the height. The parent therefore reserves only the visible area.
                    layout(
                        width = (targetWidth * scale).roundToInt(),
                        height = (targetHeight * scale).roundToInt(),
                    ) {
                        // Scaling from the top-left origin keeps the shrunk view within the scaled
                        // bounds that start at 0,0. With the default centre origin, it would be
                        // drawn shifted outside them.
                        placeable.placeWithLayer(0, 0) {
                            transformOrigin = TransformOrigin(0f, 0f)
                            scaleX = scale
                            scaleY = scale
                        }
                    }
                },
            update = { previewView ->
                remoteViews?.let(previewView::updateAppWidget)
            },
        )
    }
}

/**
 * The exhaustive when makes every new WidgetMetric entry need a label here.
 */
@Composable
fun metricLabel(metric: WidgetMetric): String =
    when (metric) {
        WidgetMetric.TEMPERATURE -> stringResource(R.string.current_temperature)
        WidgetMetric.VOLTAGE -> stringResource(R.string.current_voltage)
        WidgetMetric.CURRENT -> stringResource(R.string.pref_cat_battery_current_main)
        WidgetMetric.REMAINING_CHARGE -> stringResource(R.string.remaining_charge)
    }

/**
 * Shows a titled button holding the label of the current choice, which opens a dropdown of every
 * choice. The items are generic values with display labels, and null can be one of the values.
 */
@Composable
fun <T> ChoiceField(
    title: String,
    selected: T,
    choices: List<Pair<T, String>>,
    onSelect: (T) -> Unit,
) {
    // A plain remember, so an open menu closes after recreation.
    val expanded = remember { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, style = MaterialTheme.typography.labelLarge)

        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                onClick = { expanded.value = true },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) {
                // Looks up the label by equality with selected. If selected isn't among the
                // choices, first throws NoSuchElementException, so callers must pass a value that
                // is in the list.
                Text(choices.first { it.first == selected }.second, modifier = Modifier.weight(1f))
                Icon(painterResource(R.drawable.ui_chev), contentDescription = null)
            }

            // Dismissing the menu, for example by tapping outside it, closes it without calling
            // onSelect.
            DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                // Choosing an item closes the menu before onSelect runs, so the menu is closed
                // even if the new selection recomposes this field.
                choices.forEach { (value, label) ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = {
                            expanded.value = false
                            onSelect(value)
                        },
                        modifier =
                            Modifier.semantics {
                                // Marks the current choice as selected for accessibility services,
                                // since the menu items show no visual check mark.
                                this@semantics.selected = value == selected
                            },
                    )
                }
            }
        }
    }
}
