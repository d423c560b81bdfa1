/*
 * The settings section's screen. Without a category it shows a search field above one row per
 * category, or the settings matching the search. With a category it shows that category's grouped
 * rows (SettingsGroupedItem), scrolled to the highlighted one. The numeric editor and the
 * appearance choice are local to the screen; the choice, order, automatic export, confirmation and
 * import preview dialogs are opened by the fragment and drawn here.
 */
package codes.swistak.batterymonitor.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.devicebackup.DeviceDataType
import codes.swistak.batterymonitor.devicebackup.PreparedDeviceDataBackup
import codes.swistak.batterymonitor.monitoring.charginglimit.ResolvedTarget
import codes.swistak.batterymonitor.settings.AlarmRestorePreview
import codes.swistak.batterymonitor.settings.ChipContentOrder
import codes.swistak.batterymonitor.settings.GeneralBackupArea
import codes.swistak.batterymonitor.settings.GeneralBackupImportPreview
import codes.swistak.batterymonitor.settings.SettingsContract
import codes.swistak.batterymonitor.settings.SettingsControl
import codes.swistak.batterymonitor.settings.SettingsHelpActivity
import codes.swistak.batterymonitor.settings.VitalSignsOrder
import codes.swistak.batterymonitor.settings.chipSwitchingIntervalChoiceIndex
import codes.swistak.batterymonitor.settings.displayPathForDocumentId
import codes.swistak.batterymonitor.settings.resolveTimeEstimateTarget
import codes.swistak.batterymonitor.ui.components.NumericInputError
import codes.swistak.batterymonitor.ui.components.NumericValueDialog
import codes.swistak.batterymonitor.ui.theme.Brightness
import codes.swistak.batterymonitor.ui.theme.ColorSource
import codes.swistak.batterymonitor.ui.theme.brightness
import codes.swistak.batterymonitor.ui.theme.colorSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val PREFERENCES = "codes.swistak.batterymonitor_preferences"

/**
 * Two modes hang on the route: null or an unknown route shows the category list, and a known one
 * shows that category's rows. The caller owns settingsDialog, confirmation and importPreview and
 * clears them through the callbacks. The numeric editor and the appearance choice live in local
 * state here. A change of revision makes the rows be read again, which is how writes made through
 * onChange show up.
 */
@Composable
internal fun SettingsScreen(
    category: String?,
    highlightKey: String?,
    revision: Int,
    settingsDialog: String?,
    confirmation: String?,
    importPreview: Any?,
    onNavigateCategory: (String, String?) -> Unit,
    onDiagnostics: (String, String?) -> Unit,
    onChange: (String, Any) -> Unit,
    onActivate: (String) -> Unit,
    onDismissDialog: () -> Unit,
    onCloseForConfirmation: () -> Unit,
    onReset: () -> Unit,
    onDisableAutoLogExport: () -> Unit,
    onConfirmImport: (Set<GeneralBackupArea>) -> Unit,
    serializeChipContent: (Iterable<*>) -> String,
    serializeVitalSigns: (Iterable<*>) -> String,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    // Remembered per context so recomposition reuses one preferences object. The screen only reads
    // it, and every write goes through onChange.
    val preferences = remember(context) { context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE) }
    // fromRoute gives null for a null route and for any route no category has, and both cases fall
    // back to the category list.
    val selected = SettingsCategory.fromRoute(category)
    // Key of the row whose numeric editor is open, or null when none is. It is plain remember, so
    // the open editor is lost on a configuration change.
    val numericKey = remember { mutableStateOf<String?>(null) }
    // Key of the appearance row whose choice dialog is open, or null; SettingsActivateAction sets
    // it and the dialog's dismissal clears it.
    val appearance = remember { mutableStateOf<String?>(null) }

    if (selected == null) {
        SettingsCategoryList(revision, onDiagnostics, onNavigateCategory)
    } else {
        // The charging target the time estimates count toward, as the chosen mode resolves it now.
        val target by produceState<ResolvedTarget?>(null, selected, revision) {
            // Only the time-estimates category resolves a target; every other category gets null
            // and so no extra label.
            value = if (selected == SettingsCategory.TIME_ESTIMATES) {
                withContext(Dispatchers.IO) { resolveTimeEstimateTarget(preferences, context) }
            } else {
                null
            }
        }
        val targetText = target?.let { stringResource(R.string.current_prediction_target, it.percent) }
        // Keyed on targetText as well, so on first showing time estimates the rows are built
        // twice: once without the target and again once it arrives.
        val rows = remember(selected, revision, resources, targetText) {
            SettingCatalog.categoryRows(resources, preferences, selected, Build.VERSION.SDK_INT).map { row ->
                if (row.key == "charging_target_mode" && targetText != null) {
                    // The target is appended to the mode's own label, e.g. valueLabel "Adaptive"
                    // with targetText "Target 80%" gives "Adaptive · Target 80%". With no
                    // valueLabel, listOfNotNull leaves only the target text.
                    row.copy(valueLabel = listOfNotNull(row.valueLabel, targetText).joinToString(" · "))
                } else {
                    row
                }
            }
        }
        val listState = rememberLazyListState()
        // Keyed on the category and highlight but not on rows, so a later revision does not scroll
        // the list back. A highlight that matches no row gives index -1 and leaves the position
        // alone.
        LaunchedEffect(selected, highlightKey) {
            val index = rows.indexOfFirst { it.key == highlightKey }
            if (index >= 0) listState.scrollToItem(index)
        }
        Column {
            // The category's legacy key doubles as the help topic for its page.
            SettingsHeader(stringResource(selected.title), selected.legacyKey)
            LazyColumn(
                state = listState,
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
            ) {
                // Each row gets its position i; the callbacks below turn a position back into the
                // row's key through rows, so onChange and onActivate always receive keys.
                items(
                    count = rows.size,
                    key = SettingsItemKey({ _, item -> item.key }, rows),
                    contentType = SettingsItemContentType(rows),
                ) { i ->
                    SettingsGroupedItem(
                        items = rows,
                        i = i,
                        rows = rows,
                        highlightKey = highlightKey,
                        onDiagnostics = onDiagnostics,
                        onChange = { position, value -> onChange(rows[position].key, value) },
                        numericKey = numericKey,
                        appearance = appearance,
                        onActivate = { position -> onActivate(rows[position].key) },
                    )
                }
            }
        }
        // The editor is drawn only while its key still names a row of this category. If a revision
        // drops that row, the dialog vanishes even though numericKey stays set.
        numericKey.value?.let { key ->
            rows.firstOrNull { it.key == key }?.let { row ->
                SettingsNumberDialog(row, onChange) { numericKey.value = null }
            }
        }
        // Same lookup as the numeric editor: an appearance key whose row is gone draws nothing.
        appearance.value?.let { key ->
            rows.firstOrNull { it.key == key }?.let { row ->
                AppearanceDialog(row, onChange) { appearance.value = null }
            }
        }
        // The two content keys get the ordering dialog with their stored order parsed, and
        // auto_log_export gets its own dialog. Any other key opens a choice dialog only if it
        // names a Choice row of this category; otherwise nothing is drawn.
        settingsDialog?.let { key ->
            when (key) {
                "vital_signs_content" -> ContentOrderDialog(
                    preferences, "vital_signs_content", "vital_signs_order", VitalSignsOrder.parse(preferences.getString("vital_signs_order", null)),
                    SettingsContract.DEFAULT_VITAL_SIGNS_CONTENT, R.array.vital_signs_content_values, R.array.vital_signs_content_chooser_entries,
                    R.string.pref_vital_signs_content, allowEmpty = true, serializeVitalSigns, onChange, onDismissDialog,
                )
                "chip_content" -> ContentOrderDialog(
                    preferences, "chip_content", "chip_content_order", ChipContentOrder.parse(preferences.getString("chip_content_order", null)),
                    SettingsContract.DEFAULT_CHIP_CONTENT, R.array.chip_content_values, R.array.chip_content_entries,
                    R.string.pref_chip_content, allowEmpty = false, serializeChipContent, onChange, onDismissDialog,
                )
                "auto_log_export" -> AutoLogExportDialog(revision, preferences, onChange, onActivate, onCloseForConfirmation, onDismissDialog)
                else -> rows.firstOrNull { it.key == key && it.control is SettingsControl.Choice }?.let { row ->
                    ChoiceDialog(row, onChange, onDismissDialog) {
                        // The fragment's choice dialog is closed first, then the numeric editor
                        // opens on the same row. Its control is a Choice, so SettingsNumberDialog
                        // takes its range from customBounds.
                        onDismissDialog()
                        numericKey.value = row.key
                    }
                }
            }
        }
    }
    // Drawn in either mode, on top of the list or category. A confirmation value other than these
    // two draws nothing.
    when (confirmation) {
        "reset_default_settings" -> ConfirmDialog(R.string.settings_reset_title, R.string.settings_reset_confirm, onReset, onDismissDialog)
        "auto_log_export" -> ConfirmDialog(
            R.string.pref_auto_log_export_title, R.string.settings_auto_log_export_off_confirm, onDisableAutoLogExport, onDismissDialog,
        )
    }
    // The preview is passed as Any; ImportPreviewDialog decides from its runtime type what to
    // show.
    importPreview?.let { ImportPreviewDialog(it, onConfirmImport, onDismissDialog) }
}

/** The category rows, or the settings matching the search query. */
@Composable
private fun SettingsCategoryList(
    revision: Int,
    onDiagnostics: (String, String?) -> Unit,
    onNavigateCategory: (String, String?) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // rememberSaveable keeps the typed query across configuration changes.
    var query by rememberSaveable { mutableStateOf("") }
    // A blank query, spaces included, shows the categories. Otherwise the trimmed query is
    // searched, so "  dark " looks for "dark". A new revision re-runs the search so shown values
    // stay current.
    val rows = remember(query, revision, resources) {
        if (query.isBlank()) {
            SettingCatalog.categoryList(resources)
        } else {
            // Only the search path needs the preferences, so they are fetched only here.
            val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            SettingCatalog.search(resources, preferences, query.trim(), Build.VERSION.SDK_INT)
        }
    }
    Column {
        // The trailing help button passes no topic, which opens the settings help overview.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            placeholder = { Text(stringResource(R.string.settings_search_hint)) },
            trailingIcon = { HelpButton(null) },
            singleLine = true,
        )
        // The message sits above the list and shows whenever rows is empty, which for a non-blank
        // query means nothing matched.
        if (rows.isEmpty()) {
            Text(
                stringResource(R.string.settings_no_results),
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        LazyColumn {
            items(
                count = rows.size,
                key = SettingsItemKey({ _, item -> item.key }, rows),
                contentType = SettingsItemContentType(rows),
            ) { index ->
                SettingsListItemContent(rows, index, focus, keyboard, onDiagnostics, onNavigateCategory)
            }
        }
    }
}

/** Title row with a link to the help of the shown page (the shell's top bar leads back). */
@Composable
private fun SettingsHeader(title: String, helpTopic: String?) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
            style = MaterialTheme.typography.titleLarge,
        )
        HelpButton(helpTopic)
    }
}

/** Opens the help on a settings category (the settings overview without one). */
@Composable
private fun HelpButton(helpTopic: String?) {
    val context = LocalContext.current
    IconButton(
        onClick = {
            context.startActivity(
                Intent(context, SettingsHelpActivity::class.java).apply {
                    // The extra is only put when there is a topic, so the overview button starts
                    // the help activity without it.
                    helpTopic?.let { putExtra("codes.swistak.batterymonitor.PrefScreen", it) }
                },
            )
        },
    ) {
        Icon(painterResource(R.drawable.ui_help), contentDescription = stringResource(R.string.settings_help))
    }
}

@Composable
internal fun SettingsListHeadline(item: SettingDescriptor) {
    Text(item.title)
}

/** A category row lists its groups; a search result names its category, then its summary. */
@Composable
internal fun SettingsListSupporting(item: SettingDescriptor) {
    // Blank groups are dropped, and the summary wins over the value label. E.g. group "Display",
    // no summary, valueLabel "On" gives "Display · On"; with nothing left no Text is emitted.
    val text = listOfNotNull(item.group.takeIf { it.isNotBlank() }, item.summary ?: item.valueLabel).joinToString(" · ")
    if (text.isNotEmpty()) Text(text)
}

@Composable
internal fun SettingsListLeading(item: SettingDescriptor) {
    Icon(painterResource(item.icon), contentDescription = null, tint = MaterialTheme.colorScheme.primary)
}

@Composable
internal fun SettingsListTrailing() {
    Icon(painterResource(R.drawable.ui_chev), contentDescription = null)
}

/**
 * Leaves the search field, then opens the row's diagnostics detail, or its category with a setting
 * row highlighted (a category row highlights nothing).
 */
internal class SettingsRowClickAction(
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val item: SettingDescriptor,
    private val onDiagnostics: (String, String) -> Unit,
    private val onNavigateCategory: (String, String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Focus is cleared and the keyboard hidden first, so neither stays up over the screen
        // being opened.
        focus.clearFocus()
        keyboard?.hide()
        val diagnostics = item.diagnostics
        val route = item.category
        when {
            diagnostics != null -> onDiagnostics(diagnostics, item.key)
            // A category row's key is its category's legacy key, so it yields a null highlight.
            // E.g. key "other_settings" on route "general" maps to GENERAL, whose legacyKey
            // matches, so null. A setting key such as "foo" is passed on as the highlight. With
            // neither diagnostics nor a route, the tap only leaves the search field.
            route != null -> onNavigateCategory(route, item.key.takeIf { SettingsCategory.fromRoute(route)?.legacyKey != it })
        }
    }
}

/**
 * What tapping a grouped row does: a diagnostics link opens diagnostics, the appearance rows and
 * numbers open the screen's own editors, a toggle flips, and every other row is activated by the
 * fragment (choices, lists, backups, system settings).
 */
internal class SettingsActivateAction(
    private val item: SettingDescriptor,
    private val onChange: (Int, Any) -> Unit,
    private val onActivate: (Int) -> Unit,
    private val onDiagnostics: (String, String) -> Unit,
    private val numericKey: MutableState<String?>,
    private val appearance: MutableState<String?>,
) : () -> Unit {
    /**
     * Order matters. Diagnostics win first, then the two appearance keys are caught by key before
     * any control check, so they never reach the toggle or onActivate paths whatever their
     * control.
     */
    override fun invoke() {
        val diagnostics = item.diagnostics
        when {
            diagnostics != null -> onDiagnostics(diagnostics, item.key)
            item.key == "ui_color_source" || item.key == "ui_brightness" -> appearance.value = item.key
            // A Toggle row's value must be a Boolean for this cast. The new value is its negation,
            // sent by position and mapped to the key by the caller.
            item.control is SettingsControl.Toggle -> onChange(item.position, !(item.value as Boolean))
            // Number rows open SettingsNumberDialog, which takes its range from the control's min
            // and max.
            item.control is SettingsControl.Number -> numericKey.value = item.key
            else -> onActivate(item.position)
        }
    }
}

/** One row of a group; the group's rows share one surface with rounded outer corners. */
@Composable
internal fun SettingItem(
    item: SettingDescriptor,
    isFirst: Boolean,
    isLast: Boolean,
    highlighted: Boolean,
    activate: () -> Unit,
) {
    // Only a group's first row rounds its top and only its last rounds its bottom. So in three
    // rows the middle one is square, and a one-row group is rounded all round.
    val shape = RoundedCornerShape(
        topStart = if (isFirst) 16.dp else 0.dp,
        topEnd = if (isFirst) 16.dp else 0.dp,
        bottomStart = if (isLast) 16.dp else 0.dp,
        bottomEnd = if (isLast) 16.dp else 0.dp,
    )
    Surface(
        shape = shape,
        color = if (highlighted) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column {
            // The container is transparent so the Surface's shape and highlight colour show
            // through. Summary and value label become separate lines, and with neither there is no
            // supporting slot.
            ListItem(
                headlineContent = { Text(item.title) },
                supportingContent = listOfNotNull(item.summary, item.valueLabel).takeIf { it.isNotEmpty() }?.let { lines ->
                    { Text(lines.joinToString("\n")) }
                },
                leadingContent = { SettingsListLeading(item) },
                trailingContent = (item.value as? Boolean)?.let { checked ->
                    { Switch(checked = checked, onCheckedChange = { activate() }) }
                },
                colors = ListItemDefaults.colors(containerColor = androidx.compose.ui.graphics.Color.Transparent),
                modifier = Modifier.clickable(onClick = activate),
            )
            // Dividers go between rows only, never after the last one of a group.
            if (!isLast) HorizontalDivider(modifier = Modifier.padding(start = 56.dp))
        }
    }
}

/**
 * Bounds of the numbers typed in for a "custom" choice entry: the chip interval is kept within 1 to
 * 3600 seconds (chipSwitchingIntervalChoiceIndex), a chart gap only needs at least 2 minutes
 * (SettingsContract.parseChartGapThresholdMinutes).
 */
private fun customBounds(key: String): Pair<IntRange, Int>? = when (key) {
    "chip_switching_interval" -> 1..3600 to R.string.settings_unit_seconds
    "chart_gap_threshold_minutes" -> 2..Int.MAX_VALUE to R.string.settings_unit_minutes
    else -> null
}

@Composable
private fun SettingsNumberDialog(row: SettingDescriptor, onChange: (String, Any) -> Unit, onDismiss: () -> Unit) {
    val control = row.control
    // A Number control brings its own min..max in percent. Any other control needs customBounds
    // for its key, and a key without bounds returns before anything is drawn.
    val (range, unit) = when (control) {
        is SettingsControl.Number -> control.min..control.max to R.string.settings_unit_percent
        else -> customBounds(row.key) ?: return
    }
    // An Int is used as stored. A stored String is parsed and clamped, so "5000" for the chip
    // interval opens at 3600. Anything else, unparsable text included, opens at the range's lower
    // end.
    val value = (row.value as? Int) ?: (row.value as? String)?.toIntOrNull()?.coerceIn(range) ?: range.first
    // Step 1 means any whole number in the range is accepted.
    NumericValueDialog(
        title = row.title,
        unit = stringResource(unit),
        value = value,
        min = range.first,
        max = range.last,
        step = 1,
        confirmText = stringResource(R.string.ok),
        dismissText = stringResource(R.string.cancel),
        errorText = numericErrorText(range),
        onConfirm = {
            // Custom choice entries are stored as text, like the listed ones.
            onChange(row.key, if (control is SettingsControl.Number) it else it.toString())
            onDismiss()
        },
        onDismiss = onDismiss,
    )
}

@Composable
private fun numericErrorText(range: IntRange): (NumericInputError) -> String {
    val empty = stringResource(R.string.settings_numeric_empty)
    val invalid = stringResource(R.string.settings_numeric_invalid)
    // An open-ended range states only its minimum, e.g. the chart gap's 2..Int.MAX_VALUE gives "at
    // least 2". A bounded one such as 0..100 names both ends.
    val outOfRange = if (range.last == Int.MAX_VALUE) {
        stringResource(R.string.settings_numeric_minimum, range.first)
    } else {
        stringResource(R.string.alarms_numeric_range, range.first, range.last)
    }
    val wrongStep = stringResource(R.string.settings_numeric_wrong_step)
    return { error ->
        when (error) {
            NumericInputError.Empty -> empty
            NumericInputError.Invalid -> invalid
            NumericInputError.OutOfRange -> outOfRange
            NumericInputError.WrongStep -> wrongStep
        }
    }
}

@Composable
private fun ChoiceDialog(
    row: SettingDescriptor,
    onChange: (String, Any) -> Unit,
    onDismiss: () -> Unit,
    onCustom: () -> Unit,
) {
    // Only called for rows whose control is a Choice; SettingsScreen filters on that before
    // calling.
    val control = row.control as SettingsControl.Choice
    val resources = LocalResources.current
    val values = remember(control, resources) { resources.getStringArray(control.valuesResId).toList() }
    val labels = remember(control, resources) { control.entriesProvider(resources) }
    val value = row.value as? String
    // The chip interval maps its stored value to an index by its own rule. Other keys need an
    // exact match; with no match and custom bounds, the "custom" entry is marked, so a chart gap
    // of "45" not in the list shows as custom. A key without bounds and no match marks nothing.
    val selectedIndex = if (row.key == "chip_switching_interval") {
        chipSwitchingIntervalChoiceIndex(value, values)
    } else {
        values.indexOf(value).takeIf { it >= 0 || customBounds(row.key) == null } ?: values.indexOf("custom")
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(control.dialogTitle?.let { stringResource(it) } ?: row.title) },
        text = {
            Column(Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState())) {
                // There is no confirm button: choosing an option stores it and closes at once.
                // Only a "custom" option on a key with custom bounds instead hands over to the
                // numeric editor.
                values.forEachIndexed { index, option ->
                    val choose = {
                        if (option == "custom" && customBounds(row.key) != null) {
                            onCustom()
                        } else {
                            onChange(row.key, option)
                            onDismiss()
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(onClick = choose).padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = index == selectedIndex, onClick = choose)
                        // A missing label, when the label list is shorter than the values, falls
                        // back to the raw stored value.
                        Text(labels.getOrNull(index)?.toString() ?: option)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** Palette and brightness choices, stored as the theme's enum names. */
@Composable
private fun AppearanceDialog(row: SettingDescriptor, onChange: (String, Any) -> Unit, onDismiss: () -> Unit) {
    // The current choice is read from preferences, not from row.value.
    val preferences = LocalContext.current.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    val options: List<Pair<String, Int>>
    val current: String
    if (row.key == "ui_color_source") {
        options = listOf(
            ColorSource.Dynamic.name to R.string.settings_color_palette_material_you,
            ColorSource.BatteryBlue.name to R.string.settings_color_palette_battery_blue,
        )
        // colorSource maps whatever is stored, including null, to an enum, so current is always a
        // name to compare against the options.
        current = colorSource(preferences.getString(row.key, null)).name
    } else {
        options = listOf(
            Brightness.System.name to R.string.settings_brightness_system,
            Brightness.Light.name to R.string.settings_brightness_light,
            Brightness.Dark.name to R.string.settings_brightness_dark,
            Brightness.TrueBlack.name to R.string.settings_brightness_true_black,
        )
        current = brightness(preferences.getString(row.key, null)).name
    }
    // Wallpaper colours need Android 12.
    val dynamicAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(row.title) },
        text = {
            Column {
                options.forEach { (name, label) ->
                    val enabled = name != ColorSource.Dynamic.name || dynamicAvailable
                    val choose = {
                        onChange(row.key, name)
                        onDismiss()
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = choose).padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = name == current, onClick = choose, enabled = enabled)
                        Text(stringResource(label))
                    }
                }
                // The note is shown only on the palette dialog and only where the Dynamic option
                // is disabled.
                if (row.key == "ui_color_source" && !dynamicAvailable) {
                    Text(stringResource(R.string.settings_color_palette_unavailable), style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** Chooses which items a content setting shows and in what order. */
@Composable
private fun ContentOrderDialog(
    preferences: android.content.SharedPreferences,
    contentKey: String,
    orderKey: String,
    order: List<String>,
    defaults: Set<String>,
    valuesRes: Int,
    labelsRes: Int,
    title: Int,
    allowEmpty: Boolean,
    serialize: (Iterable<*>) -> String,
    onChange: (String, Any) -> Unit,
    onDismiss: () -> Unit,
) {
    // Values are zipped with labels, so pairs past the shorter array are dropped, and a value with
    // no label is shown as itself.
    val labels = stringArrayResource(valuesRes).zip(stringArrayResource(labelsRes)).toMap()
    // Remembered without keys, so the edits survive recomposition and are not reset while the
    // dialog is open. Only values in order get a row. Ticks come from the stored set, or from
    // defaults when none is stored.
    val items = remember {
        val selected = preferences.getStringSet(contentKey, null) ?: defaults
        mutableStateListOf(*order.map { SettingsOrderItem(it, labels[it] ?: it, it in selected) }.toTypedArray())
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(title)) },
        text = {
            Column(Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState())) {
                items.forEachIndexed { index, item ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The element is replaced with a copy rather than changed in place, so the
                        // snapshot list records the change and the row redraws.
                        Checkbox(checked = item.selected, onCheckedChange = { items[index] = item.copy(selected = it) })
                        Text(item.label, modifier = Modifier.weight(1f))
                        // Remove then insert one place earlier, e.g. [A, B, C] with B moved up
                        // becomes [B, A, C]. Moving down mirrors this, and each button is disabled
                        // at its end so the index stays in bounds.
                        IconButton(onClick = { items.add(index - 1, items.removeAt(index)) }, enabled = index > 0) {
                            Icon(painterResource(R.drawable.ui_up), stringResource(R.string.settings_move_item_up, item.label))
                        }
                        IconButton(onClick = { items.add(index + 1, items.removeAt(index)) }, enabled = index < items.lastIndex) {
                            Icon(painterResource(R.drawable.ui_down), stringResource(R.string.settings_move_item_down, item.label))
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = allowEmpty || items.any { it.selected },
                onClick = {
                    onChange(contentKey, items.filter { it.selected }.mapTo(linkedSetOf()) { it.value })
                    onChange(orderKey, serialize(items.map { it.value }))
                    onDismiss()
                },
            ) { Text(stringResource(R.string.ok)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** Destination file, frequency, mode and format of the automatic log export. */
@Composable
private fun AutoLogExportDialog(
    revision: Int,
    preferences: android.content.SharedPreferences,
    onChange: (String, Any) -> Unit,
    onActivate: (String) -> Unit,
    onCloseForConfirmation: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Re-read only when revision changes, with a blank stored string treated as no destination.
    val destination = remember(revision) { preferences.getString("auto_log_export_directory", null)?.takeIf { it.isNotBlank() } }
    // The stored URI is turned into a readable path through its document id. If parsing or the id
    // lookup throws, the raw URI string is shown instead.
    val path = destination?.let { uri ->
        runCatching { displayPathForDocumentId(DocumentsContract.getDocumentId(Uri.parse(uri))) }.getOrDefault(uri)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.pref_auto_log_export_title)) },
        text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ListItem(
                    headlineContent = { Text(stringResource(R.string.pref_auto_log_export_directory)) },
                    supportingContent = { Text(path ?: stringResource(R.string.settings_auto_log_export_not_set)) },
                    leadingContent = { Icon(painterResource(settingIcon("auto_log_export_directory")), null) },
                    modifier = Modifier.clickable { onActivate("auto_log_export_directory") },
                )
                // Each choice is paired with the value assumed when nothing is stored: daily,
                // append and csv. Its heading comes from the settingIcons entry with the same key,
                // which must exist since first throws otherwise.
                listOf(
                    Triple("auto_log_export_frequency", R.array.auto_log_export_frequency_values, R.array.auto_log_export_frequency_entries) to "daily",
                    Triple("auto_log_export_mode", R.array.auto_log_export_mode_values, R.array.auto_log_export_mode_entries) to "append",
                    Triple("auto_log_export_format", R.array.auto_log_export_format_values, R.array.auto_log_export_format_entries) to "csv",
                ).forEach { (choice, default) ->
                    val (key, valuesRes, labelsRes) = choice
                    // Remembered per revision, so after onChange the marked option moves only once
                    // revision changes.
                    val current = remember(revision) { preferences.getString(key, default) }
                    Text(
                        stringResource(settingIcons.first { it.key == key }.title),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    stringArrayResource(valuesRes).zip(stringArrayResource(labelsRes)).forEach { (value, label) ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { onChange(key, value) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = value == current, onClick = { onChange(key, value) })
                            Text(label)
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.ok)) } },
        dismissButton = if (destination != null) {
            { TextButton(onClick = onCloseForConfirmation) { Text(stringResource(R.string.settings_auto_log_export_turn_off)) } }
        } else {
            null
        },
    )
}

@Composable
private fun ConfirmDialog(title: Int, text: Int, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // OK only calls onConfirm; clearing the confirmation so the dialog goes away is left to the
    // caller's state.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(title)) },
        text = { Text(stringResource(text)) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.ok)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** What an import found, with the parts of a general backup to restore. */
@Composable
private fun ImportPreviewDialog(preview: Any, onConfirm: (Set<GeneralBackupArea>) -> Unit, onDismiss: () -> Unit) {
    // For a general backup every available area starts ticked; other preview kinds start empty.
    // Keyed on the preview, so a new preview resets the ticks.
    val chosen = remember(preview) {
        mutableStateListOf(*((preview as? GeneralBackupImportPreview)?.available.orEmpty()).toTypedArray())
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.settings_import_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (preview) {
                    is GeneralBackupImportPreview -> {
                        Text(stringResource(R.string.settings_import_choose))
                        // Areas appear in enum order, and only those the backup has.
                        GeneralBackupArea.entries.filter { it in preview.available }.forEach { area ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(
                                    checked = area in chosen,
                                    onCheckedChange = { if (it) chosen.add(area) else chosen.remove(area) },
                                )
                                Text(stringResource(area.label))
                            }
                        }
                        if (preview.newerSchema) Text(stringResource(R.string.settings_import_newer_schema))
                        // The channel warning shows only while alarms are among the chosen areas.
                        if (preview.alarmChannelsMayChange && GeneralBackupArea.ALARMS in chosen) {
                            Text(stringResource(R.string.settings_import_alarm_channels))
                        }
                    }
                    is AlarmRestorePreview -> {
                        Text(stringResource(R.string.settings_import_alarms_summary, preview.backup.alarms.size))
                        if (preview.alarmChannelsMayChange) Text(stringResource(R.string.settings_import_alarm_channels))
                    }
                    is PreparedDeviceDataBackup -> {
                        Text(stringResource(R.string.settings_import_device_summary))
                        // Device data types appear in enum order, filtered to those present. LOGS
                        // gets the logs label and any other type the predictor label.
                        DeviceDataType.entries.filter { it in preview.available }.forEach { type ->
                            Text(
                                stringResource(
                                    if (type == DeviceDataType.LOGS) R.string.device_data_logs else R.string.device_data_predictor,
                                ),
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = preview !is GeneralBackupImportPreview || chosen.isNotEmpty(),
                onClick = { onConfirm(chosen.toSet()) },
            ) { Text(stringResource(R.string.settings_restore)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
