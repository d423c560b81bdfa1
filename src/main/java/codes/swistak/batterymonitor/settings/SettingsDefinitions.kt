/*
 * Describes every settings screen entry as static data: category ids map to titled groups, and
 * each group lists preference definitions pairing a stored key with title and summary text
 * resources and an optional control such as a toggle, a choice list or a number. The nested
 * structure is flattened once into a single ordered list of definitions. That list backs both a
 * lookup by key and the construction of a map of default values. Nothing here reads or writes
 * stored settings; callers receive read-only structures and pass in a function that resolves
 * string resources whenever defaults are needed.
 */
package codes.swistak.batterymonitor.settings

import codes.swistak.batterymonitor.R

/**
 * A singleton object, so every property below is built once, on first access, from top to bottom.
 * The properties are never reassigned. The order of declarations matters: preferences reads
 * categories, and byKey reads preferences. Moving a property above one it depends on would make it
 * read a field that has not been initialized yet.
 */
object SettingsDefinitions {
    /**
     * linkedMapOf keeps insertion order, so categories, their groups and the definitions inside
     * them are iterated exactly as written here. That order becomes the order of the flattened
     * list below. Definitions listed without a control, such as the backup import and export
     * entries, carry only a key and text. Some Choice controls take their summary through the
     * control's own summaryResId rather than through the definition. The chart gap entry builds
     * its labels with entriesProvider from the values array instead of using a separate entries
     * array. Its labels therefore always line up one-to-one, in the same order, with its values.
     */
    val categories: Map<String, List<SettingsGroup>> = linkedMapOf(
        "other_settings" to listOf(
            SettingsGroup(
                R.string.settings_appearance,
                listOf(
                    SettingsPreferenceDefinition(
                        "ui_color_source",
                        R.string.settings_color_palette,
                        R.string.settings_color_palette_summary
                    ),
                    SettingsPreferenceDefinition(
                        "ui_brightness",
                        R.string.settings_brightness,
                        R.string.settings_brightness_summary
                    )
                )
            ),
            SettingsGroup(
                R.string.pref_cat_language,
                listOf(
                    SettingsPreferenceDefinition("change_app_language", R.string.pref_change_app_language),
                    SettingsPreferenceDefinition(
                        "temperature_unit",
                        R.string.pref_temperature_unit,
                        control = SettingsControl.Choice(
                            entriesResId = R.array.temperature_unit_entries,
                            valuesResId = R.array.temperature_unit_values,
                            defaultValue = SettingsTextDefault.Resource(R.string.default_temperature_unit)
                        )
                    ),
                    SettingsPreferenceDefinition(
                        "long_duration_format",
                        R.string.pref_long_duration_format,
                        summaryResId = R.string.pref_long_duration_format_help,
                        control = SettingsControl.Choice(
                            entriesResId = R.array.long_duration_format_entries,
                            valuesResId = R.array.long_duration_format_values,
                            defaultValue = SettingsTextDefault.Literal("days_and_hours")
                        )
                    )
                )
            ),
            SettingsGroup(
                R.string.pref_cat_autostart,
                listOf(
                    SettingsPreferenceDefinition(
                        "autostart",
                        R.string.pref_autostart_at_boot,
                        control = SettingsControl.Choice(
                            entriesResId = R.array.boot_pref_entries,
                            valuesResId = R.array.boot_pref_values,
                            defaultValue = SettingsTextDefault.Literal("auto"),
                            summaryResId = R.string.pref_autostart_at_boot_summary
                        )
                    )
                )
            )
        ),
        "current_state_settings" to listOf(
            SettingsGroup(
                R.string.remaining_charge,
                listOf(
                    SettingsPreferenceDefinition(
                        "show_remaining_charge",
                        R.string.pref_show_remaining_charge,
                        R.string.pref_show_remaining_charge_summary,
                        SettingsControl.Toggle(true)
                    )
                )
            ),
            SettingsGroup(
                R.string.pref_cat_battery_current_main,
                listOf(
                    SettingsPreferenceDefinition(
                        "battery_current_multiplier",
                        R.string.pref_battery_current_multiplier,
                        control = SettingsControl.Choice(
                            entriesResId = R.array.battery_current_multiplier_entries,
                            valuesResId = R.array.battery_current_multiplier_values,
                            defaultValue = SettingsTextDefault.Literal("1")
                        )
                    ),
                    SettingsPreferenceDefinition(
                        "prefer_average_battery_current",
                        R.string.pref_prefer_average_battery_current,
                        R.string.pref_prefer_average_battery_current_summary,
                        SettingsControl.Toggle(false)
                    )
                )
            )
        ),
        "time_estimates_settings" to listOf(
            SettingsGroup(
                R.string.pref_cat_predictor,
                listOf(
                    SettingsPreferenceDefinition(
                        "prediction_type",
                        R.string.pref_prediction_type,
                        control = SettingsControl.Choice(
                            entriesResId = R.array.prediction_type_entries,
                            valuesResId = R.array.prediction_type_values,
                            defaultValue = SettingsTextDefault.Resource(R.string.default_prediction_type)
                        )
                    )
                )
            ),
            SettingsGroup(
                R.string.pref_cat_target_levels,
                listOf(
                    SettingsPreferenceDefinition(
                        "charging_target_mode",
                        R.string.pref_charging_target_mode,
                        control = SettingsControl.Choice(
                            entriesResId = R.array.charging_target_mode_entries,
                            valuesResId = R.array.charging_target_mode_values,
                            defaultValue = SettingsTextDefault.Literal("automatic")
                        )
                    ),
                    SettingsPreferenceDefinition(
                        "custom_charging_target",
                        R.string.pref_custom_charging_target,
                        control = SettingsControl.Number(80, 1, 100)
                    ),
                    SettingsPreferenceDefinition(
                        "discharging_target",
                        R.string.pref_discharging_target,
                        control = SettingsControl.Number(0, 0, 99)
                    )
                )
            )
        ),
        "notification_settings" to listOf(
            SettingsGroup(
                R.string.pref_cat_channel_settings,
                listOf(
                    SettingsPreferenceDefinition(
                        "enable_notifications_button",
                        R.string.pref_manage_main_channel,
                        R.string.pref_manage_main_channel_summary
                    )
                )
            ),
            SettingsGroup(
                R.string.pref_cat_notification_content,
                listOf(
                    SettingsPreferenceDefinition(
                        "top_line",
                        R.string.pref_top_line_content,
                        control = SettingsControl.Choice(
                            entriesResId = R.array.notification_line_content_entries,
                            valuesResId = R.array.notification_line_content_values,
                            defaultValue = SettingsTextDefault.Resource(R.string.default_top_line_content)
                        )
                    ),
                    SettingsPreferenceDefinition(
                        "bottom_line",
                        R.string.pref_bottom_line_content,
                        control = SettingsControl.Choice(
                            entriesResId = R.array.notification_line_content_entries,
                            valuesResId = R.array.notification_line_content_values,
                            defaultValue = SettingsTextDefault.Resource(R.string.default_bottom_line_content)
                        )
                    ),
                    SettingsPreferenceDefinition(
                        "time_remaining_verbosity",
                        R.string.pref_time_remaining_verbosity,
                        control = SettingsControl.Choice(
                            entriesResId = R.array.time_remaining_verbosity_entries,
                            valuesResId = R.array.time_remaining_verbosity_values,
                            defaultValue = SettingsTextDefault.Resource(R.string.default_time_remaining_verbosity)
                        )
                    ),
                    SettingsPreferenceDefinition(
                        "vital_signs_content",
                        R.string.pref_vital_signs_content,
                        R.string.pref_vital_signs_content_summary
                    ),
                    SettingsPreferenceDefinition(
                        "expanded_notification_details",
                        R.string.pref_expanded_notification,
                        R.string.pref_expanded_notification_summary,
                        SettingsControl.Toggle(true)
                    )
                )
            ),
            SettingsGroup(
                R.string.status_bar_icon_settings,
                listOf(
                    SettingsPreferenceDefinition(
                        "icon_content",
                        R.string.pref_icon_content,
                        control = SettingsControl.Choice(
                            entriesResId = R.array.icon_content_entries,
                            valuesResId = R.array.icon_content_values,
                            defaultValue = SettingsTextDefault.Resource(R.string.default_icon_content)
                        )
                    ),
                    SettingsPreferenceDefinition(
                        "show_icon_unit",
                        R.string.pref_show_icon_unit,
                        R.string.pref_show_icon_unit_summary,
                        SettingsControl.Toggle(true)
                    ),
                    SettingsPreferenceDefinition(
                        "indicate_charging",
                        R.string.pref_indicate_charging,
                        R.string.pref_indicate_charging_summary,
                        SettingsControl.Toggle(true)
                    )
                )
            ),
            SettingsGroup(
                R.string.status_bar_chip_settings,
                listOf(
                    SettingsPreferenceDefinition(
                        "live_update_system_settings",
                        R.string.live_updates_notif_chan_name,
                        R.string.settings_live_update_summary
                    ),
                    SettingsPreferenceDefinition(
                        "live_update_display",
                        R.string.pref_live_update_display,
                        R.string.pref_live_update_display_summary,
                        SettingsControl.Choice(
                            entriesResId = R.array.live_update_display_entries,
                            valuesResId = R.array.live_update_display_values,
                            defaultValue = SettingsTextDefault.Resource(R.string.default_live_update_display_mode)
                        )
                    ),
                    SettingsPreferenceDefinition(
                        "live_update_keep_main_notification",
                        R.string.pref_live_update_keep_main_notification,
                        R.string.pref_live_update_keep_main_notification_summary,
                        SettingsControl.Toggle(false)
                    ),
                    SettingsPreferenceDefinition(
                        "expanded_live_update_details",
                        R.string.pref_expanded_live_update,
                        R.string.pref_expanded_live_update_summary,
                        SettingsControl.Toggle(false)
                    ),
                    SettingsPreferenceDefinition(
                        "chip_content",
                        R.string.pref_chip_content,
                        R.string.pref_chip_content_summary
                    ),
                    SettingsPreferenceDefinition(
                        "chip_switching_interval",
                        R.string.pref_chip_switching_interval,
                        R.string.pref_chip_switching_interval_summary,
                        SettingsControl.Choice(
                            entriesResId = R.array.chip_switching_interval_entries,
                            valuesResId = R.array.chip_switching_interval_values,
                            defaultValue = SettingsTextDefault.Literal("5")
                        )
                    ),
                    SettingsPreferenceDefinition(
                        "chip_indicate_charging",
                        R.string.pref_chip_indicate_charging,
                        R.string.pref_chip_indicate_charging_summary,
                        SettingsControl.Toggle(true)
                    )
                )
            )
        ),
        "advanced_settings" to listOf(
            SettingsGroup(
                R.string.pref_cat_privileged_access,
                listOf(
                    SettingsPreferenceDefinition(
                        "use_privileged_access",
                        R.string.pref_use_privileged_access,
                        R.string.pref_use_privileged_access_summary,
                        SettingsControl.Toggle(false)
                    )
                )
            ),
            SettingsGroup(
                R.string.pref_cat_logging,
                listOf(
                    SettingsPreferenceDefinition(
                        "enable_logging",
                        R.string.pref_enable_logging,
                        R.string.pref_enable_logging_summary,
                        SettingsControl.Toggle(true)
                    ),
                    SettingsPreferenceDefinition(
                        "history_sampling_mode",
                        R.string.pref_history_sampling_mode,
                        control = SettingsControl.Choice(
                            entriesResId = R.array.history_sampling_mode_entries,
                            valuesResId = R.array.history_sampling_mode_values,
                            defaultValue = SettingsTextDefault.Literal("standard")
                        )
                    ),
                    SettingsPreferenceDefinition(
                        "chart_gap_threshold_minutes",
                        R.string.pref_chart_gap_threshold,
                        control = SettingsControl.Choice(
                            valuesResId = R.array.chart_gap_threshold_values,
                            defaultValue = SettingsTextDefault.Literal("20"),
                            entriesProvider = { resources ->
                                resources.getStringArray(R.array.chart_gap_threshold_values).map { value ->
                                    when (value) {
                                        "never" -> resources.getString(R.string.pref_chart_gap_never)
                                        "custom" -> resources.getString(R.string.chip_switching_interval_custom)
                                        else -> resources.getQuantityString(R.plurals.n_minutes_long, value.toInt(), value.toInt())
                                    }
                                }
                            }
                        )
                    ),
                    SettingsPreferenceDefinition(
                        "max_log_age",
                        R.string.pref_max_log_age,
                        control = SettingsControl.Choice(
                            entriesResId = R.array.max_log_age_entries,
                            valuesResId = R.array.max_log_age_values,
                            defaultValue = SettingsTextDefault.Resource(R.string.default_max_log_age),
                            summaryResId = R.string.pref_max_log_age
                        )
                    ),
                    SettingsPreferenceDefinition(
                        "auto_log_export",
                        R.string.pref_auto_log_export_title,
                        R.string.pref_auto_log_export_setup_summary
                    )
                )
            )
        ),
        "backup_restore_settings" to listOf(
            SettingsGroup(
                R.string.pref_general_backup,
                listOf(
                    SettingsPreferenceDefinition(
                        "export_general_backup",
                        R.string.pref_export_general_backup,
                        R.string.pref_export_general_backup_summary
                    ),
                    SettingsPreferenceDefinition(
                        "import_general_backup",
                        R.string.pref_import_general_backup,
                        R.string.pref_import_general_backup_summary
                    )
                )
            ),
            SettingsGroup(
                R.string.settings_activity_subtitle,
                listOf(
                    SettingsPreferenceDefinition(
                        "export_settings_backup",
                        R.string.pref_export_settings,
                        R.string.pref_export_settings_summary
                    ),
                    SettingsPreferenceDefinition(
                        "import_settings_backup",
                        R.string.pref_import_settings,
                        R.string.pref_import_settings_summary
                    ),
                    SettingsPreferenceDefinition(
                        "reset_default_settings",
                        R.string.settings_reset_title,
                        R.string.settings_reset_summary
                    )
                )
            ),
            SettingsGroup(
                R.string.alarm_settings,
                listOf(
                    SettingsPreferenceDefinition(
                        "export_alarms_backup",
                        R.string.pref_export_alarms,
                        R.string.pref_export_alarms_summary
                    ),
                    SettingsPreferenceDefinition(
                        "import_alarms_backup",
                        R.string.pref_import_alarms,
                        R.string.pref_import_alarms_summary
                    )
                )
            ),
            SettingsGroup(
                R.string.pref_backup_device_data,
                listOf(
                    SettingsPreferenceDefinition(
                        "export_device_data_backup",
                        R.string.pref_export_device_data,
                        R.string.pref_export_device_data_summary
                    ),
                    SettingsPreferenceDefinition(
                        "import_device_data_backup",
                        R.string.pref_import_device_data,
                        R.string.pref_import_device_data_summary
                    ),
                    SettingsPreferenceDefinition(
                        "import_logs_csv_backup",
                        R.string.pref_import_logs_csv,
                        R.string.pref_import_logs_csv_summary
                    )
                )
            )
        )
    )

    /**
     * Flattening first joins the group lists of all categories into one list of groups. flatMap
     * then joins each group's definitions. For example, the two groups under other_settings yield
     * ui_color_source, ui_brightness, change_app_language and so on, in declaration order. Their
     * definitions come before any from current_state_settings. Category ids and group titles are
     * dropped, so this list holds only definitions.
     */
    val preferences = categories.values
        .flatten()
        .flatMap { it.preferences }

    /**
     * associateBy keeps the last definition when two share a key, so each key must appear only
     * once across all categories to stay reachable here. Looking up a key with no definition
     * returns null from the map's get.
     */
    val byKey = preferences.associateBy { it.key }

    /**
     * resolveString turns a resource id into text and is passed unchanged to each control's
     * defaultValue. This object therefore needs no Android Context or Resources of its own. The
     * result is a read-only map from stored key to default value, holding only the keys whose
     * control reports a non-null default.
     */
    fun defaultValues(resolveString: (Int) -> String): Map<String, Any?> = buildMap {
        // Destructuring takes the first component as the key and the fourth as the control,
        // skipping the title and summary. When a control's defaultValue returns null, let does
        // nothing and the key is left out rather than stored with a null value. Definitions are
        // visited in list order. Because buildMap's put overwrites, a key repeated later in the
        // list would replace an earlier default, and the explicit put that follows this loop
        // always has the final word for its own key.
        preferences.forEach { (key, _, _, control) ->
            control.defaultValue(resolveString)?.let { put(key, it) }
        }
        // Default for a key that has no definition in the preferences list.
        put("dismiss_low_battery_on_recovery", false)
    }
}
