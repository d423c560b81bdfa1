/*
 * Turns SettingsDefinitions into the rows the settings screens draw, reading the current values
 * from the preferences, and decides which settings this device and configuration show: the status
 * bar chip (live update) settings exist from Android 16 on, and the custom charging target only
 * while the custom charging target mode is chosen. The advanced category ends with links into the
 * diagnostics section.
 */
package codes.swistak.batterymonitor.ui.settings

import android.content.SharedPreferences
import android.content.res.Resources
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.settings.SettingsControl
import codes.swistak.batterymonitor.settings.SettingsDefinitions
import codes.swistak.batterymonitor.settings.SettingsPreferenceDefinition

object SettingCatalog {
    private val statusChipKeys = setOf(
        "live_update_system_settings",
        "live_update_display",
        "live_update_keep_main_notification",
        "expanded_live_update_details",
        "chip_content",
        "chip_switching_interval",
        "chip_indicate_charging",
    )

    /** Setting keys of the diagnostics links, with the diagnostics detail each one opens. */
    private val diagnosticsLinks = linkedMapOf(
        "background_monitoring" to "monitor",
        "charging_diagnostics_capture" to "charging-tools",
    )

    fun isVisible(key: String, sdkInt: Int, chargingTargetMode: String?): Boolean = when (key) {
        in statusChipKeys -> sdkInt >= 36
        "custom_charging_target" -> chargingTargetMode == "custom"
        else -> true
    }

    /** The rows of one category, in definition order, with the diagnostics links after them. */
    fun categoryRows(
        resources: Resources,
        preferences: SharedPreferences,
        category: SettingsCategory,
        sdkInt: Int,
    ): List<SettingDescriptor> {
        val mode = preferences.getString("charging_target_mode", "automatic")
        val rows = mutableListOf<SettingDescriptor>()
        SettingsDefinitions.categories[category.legacyKey].orEmpty().forEach { group ->
            val caption = resources.getString(group.title)
            group.preferences.filter { isVisible(it.key, sdkInt, mode) }.forEach { definition ->
                rows += describe(resources, preferences, definition, rows.size, caption, category.route)
            }
        }
        if (category == SettingsCategory.ADVANCED) {
            val caption = resources.getString(R.string.nav_diagnostics)
            diagnosticsLinks.forEach { (key, detail) ->
                val title = settingIcons.first { it.key == key }.title
                rows += SettingDescriptor(
                    rows.size, key, resources.getString(title), null, caption, settingIcon(key),
                    category = category.route, diagnostics = detail,
                )
            }
        }
        return rows
    }

    /** One row per category, its summary naming the groups it holds. */
    fun categoryList(resources: Resources): List<SettingDescriptor> =
        SettingsCategory.entries.mapIndexed { index, category ->
            SettingDescriptor(
                index,
                category.legacyKey,
                resources.getString(category.title),
                SettingsDefinitions.categories[category.legacyKey].orEmpty()
                    .joinToString(", ") { resources.getString(it.title) },
                "",
                category.icon,
                category = category.route,
            )
        }

    /** Visible settings of every category whose title or summary contains the query. */
    fun search(
        resources: Resources,
        preferences: SharedPreferences,
        query: String,
        sdkInt: Int,
    ): List<SettingDescriptor> =
        SettingsCategory.entries
            .flatMap { category ->
                categoryRows(resources, preferences, category, sdkInt).map {
                    it.copy(group = resources.getString(category.title))
                }
            }
            .filter { it.title.contains(query, ignoreCase = true) || it.summary?.contains(query, ignoreCase = true) == true }
            .mapIndexed { index, row -> row.copy(position = index) }

    private fun describe(
        resources: Resources,
        preferences: SharedPreferences,
        definition: SettingsPreferenceDefinition,
        position: Int,
        caption: String,
        route: String,
    ): SettingDescriptor {
        val control = definition.control
        val default = control.defaultValue { resources.getString(it) }
        val value: Any? = when (control) {
            is SettingsControl.Toggle -> preferences.getBoolean(definition.key, control.defaultValue)
            is SettingsControl.Number -> preferences.getInt(definition.key, control.defaultValue)
            is SettingsControl.Choice -> preferences.getString(definition.key, default as String)
            SettingsControl.Action -> null
        }
        val summaryResId = definition.summaryResId ?: (control as? SettingsControl.Choice)?.summaryResId
        return SettingDescriptor(
            position = position,
            key = definition.key,
            title = resources.getString(definition.titleResId),
            summary = summaryResId?.let(resources::getString),
            group = caption,
            icon = settingIcon(definition.key),
            control = control,
            value = value,
            valueLabel = valueLabel(resources, control, value),
            category = route,
        )
    }

    /**
     * The label of the chosen entry; a value outside the list (a custom interval or gap) is shown
     * as it is stored.
     */
    fun valueLabel(resources: Resources, control: SettingsControl, value: Any?): String? = when (control) {
        is SettingsControl.Choice -> {
            val values = resources.getStringArray(control.valuesResId)
            control.entriesProvider(resources).getOrNull(values.indexOf(value))?.toString() ?: value?.toString()
        }
        is SettingsControl.Number -> value?.toString()
        else -> null
    }
}
