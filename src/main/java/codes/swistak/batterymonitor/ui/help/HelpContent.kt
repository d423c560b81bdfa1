/*
 * Builds the help page content as plain data, a list of sections each holding titled paragraphs,
 * and picks which help topic applies to a diagnostic detail. diagnosticDetailHelpTopic turns a
 * detail key into one of the category strings that helpSections switches on, so its outputs must
 * keep matching the branch labels there. helpSections reads the SDK level and two visibility flags
 * from SettingCatalog once, then returns a fixed list for the requested category. Entries that
 * depend on the device are dropped or swapped before the list is returned. Nothing is cached, so
 * every call builds new lists.
 */
package codes.swistak.batterymonitor.ui.help

import android.os.Build
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.alarms.AlarmGroup
import codes.swistak.batterymonitor.ui.settings.SettingCatalog
import codes.swistak.batterymonitor.ui.settings.alarmGroupIcon

/**
 * Only the part of the key before the first colon picks the topic. If there is no colon,
 * substringBefore returns the whole key. The results are category labels that helpSections
 * handles: "charging-tools:x" and "charging-tools" both map to "charging_tools_help". The key uses
 * a hyphen and the topic uses underscores, so renaming either side breaks the match without any
 * error. Any other prefix, including an empty key, maps to "monitoring_help". For example,
 * "battery:cycle" gives "monitoring_help".
 */
fun diagnosticDetailHelpTopic(detailKey: String?): String =
    when (detailKey?.substringBefore(':')) {
        // A null key reaches this branch through the safe call and opens the broader advanced info
        // page. A non-null key never lands here, even when it is empty.
        null -> "advanced_info_help"
        "charging-tools" -> "charging_tools_help"
        else -> "monitoring_help"
    }

/**
 * initialCategory selects one branch. A null category gives the about page, and any unrecognised
 * string gives the settings overview, so the result is never empty. sdkInt is compared with
 * Build.VERSION_CODES to choose between alternative help texts. sdkInt and hasTerminalSa2Cv are
 * also passed unchanged to SettingCatalog. Within a section, a paragraph whose second argument is
 * true is a titled entry, often carrying the setting key used as its search term. The paragraph
 * that follows holds its explanation, so the two must stay adjacent and in that order.
 */
internal fun helpSections(
    initialCategory: String?,
    sdkInt: Int,
    hasTerminalSa2Cv: String?,
): List<HelpSection> {
    // This uses the same key as the custom_charging_target paragraphs in the time estimates
    // branch. Help for that setting therefore appears only when SettingCatalog.isVisible returns
    // true for it with the same SDK level and hasTerminalSa2Cv argument. If the key changes in the
    // catalog, it must change in both places.
    val hasPercentageCharging =
        SettingCatalog.isVisible("custom_charging_target", sdkInt, hasTerminalSa2Cv)
    // This one flag decides several things. It controls the whole status bar chip section under
    // notification_settings. It also controls the live update title and help pair in both
    // advanced_info_help and monitoring_help. Each gated entry becomes null when the flag is false
    // and is removed by listOfNotNull. Title and help are gated by the same condition, so a title
    // never shows without its explanation.
    val hasDedicatedStatusChip =
        SettingCatalog.isVisible("chip_content", sdkInt, hasTerminalSa2Cv)

    // The string labels here must match what callers pass. The else branch lists searchTerm values
    // such as "notification_settings" and "backup_restore_settings", which repeat the labels of
    // the branches above. "advanced_info_help", "charging_tools_help" and "monitoring_help" are
    // the values produced by diagnosticDetailHelpTopic. Two SDK checks choose text instead of
    // removing it. Below Build.VERSION_CODES.S the colour palette entry shows the unsupported
    // text, and below TIRAMISU the app language entry shows the unavailable text. In both cases
    // the titled paragraph stays and only its help text changes. In the alarms branch, groupIcons
    // holds one icon for each AlarmGroup entry, in declaration order.
    return when (initialCategory) {
        "other_settings" -> listOf(
            HelpSection(
                R.string.settings_appearance,
                listOfNotNull(
                    HelpParagraph(R.string.settings_color_palette, true, "ui_color_source"),
                    HelpParagraph(
                        if (sdkInt < Build.VERSION_CODES.S) R.string.settings_color_palette_unsupported_help
                        else R.string.settings_color_palette_help
                    ),
                    HelpParagraph(R.string.settings_brightness, true, "ui_brightness"),
                    HelpParagraph(R.string.settings_brightness_help),
                ),
            ),
            HelpSection(
                R.string.pref_cat_language,
                listOf(
                    HelpParagraph(R.string.pref_change_app_language, true, "change_app_language"),
                    HelpParagraph(
                        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) R.string.pref_change_app_language_help
                        else R.string.settings_app_language_unavailable_help
                    ),
                    HelpParagraph(R.string.pref_temperature_unit, true, "temperature_unit"),
                    HelpParagraph(R.string.pref_temperature_unit_help),
                    HelpParagraph(R.string.pref_long_duration_format, true, "long_duration_format"),
                    HelpParagraph(R.string.pref_long_duration_format_help),
                ),
            ),
            HelpSection(
                R.string.pref_cat_autostart,
                listOf(
                    HelpParagraph(R.string.pref_autostart_at_boot, true, "autostart"),
                    HelpParagraph(R.string.pref_autostart_at_boot_help),
                ),
            ),
        )
        "current_state_settings" -> {
            // This branch has no SDK or visibility checks, so every device gets the same two
            // sections. Remaining charge has one titled setting, and the battery current section
            // has two. Each titled paragraph carries a search term equal to its setting key and is
            // followed by its help text.
            listOf(
                HelpSection(
                    R.string.remaining_charge,
                    listOf(
                        HelpParagraph(R.string.pref_show_remaining_charge, true, "show_remaining_charge"),
                        HelpParagraph(R.string.pref_show_remaining_charge_help),
                    ),
                ),
                HelpSection(
                    R.string.pref_cat_battery_current_main,
                    listOf(
                        HelpParagraph(R.string.pref_battery_current_multiplier, true, "battery_current_multiplier"),
                        HelpParagraph(R.string.pref_battery_current_multiplier_help),
                        HelpParagraph(R.string.pref_prefer_average_battery_current, true, "prefer_average_battery_current"),
                        HelpParagraph(R.string.pref_prefer_current_avg_help),
                    ),
                ),
            )
        }
        "time_estimates_settings" -> listOf(
            HelpSection(
                R.string.pref_cat_predictor,
                listOf(
                    HelpParagraph(R.string.pref_prediction_type, true, "prediction_type"),
                    HelpParagraph(R.string.pref_prediction_type_help),
                ),
            ),
            HelpSection(
                R.string.pref_cat_target_levels,
                listOfNotNull(
                    HelpParagraph(R.string.pref_charging_target_mode, true, "charging_target_mode"),
                    HelpParagraph(R.string.pref_charging_target_mode_help),
                    if (hasPercentageCharging) HelpParagraph(R.string.pref_custom_charging_target, true, "custom_charging_target") else null,
                    if (hasPercentageCharging) HelpParagraph(R.string.pref_custom_charging_target_help) else null,
                    HelpParagraph(R.string.pref_discharging_target, true, "discharging_target"),
                    HelpParagraph(R.string.pref_discharging_target_help),
                ),
            ),
        )
        "notification_settings" -> listOfNotNull(
            HelpSection(
                R.string.pref_cat_channel_settings,
                listOf(
                    HelpParagraph(R.string.pref_manage_main_channel, true, "enable_notifications_button"),
                    HelpParagraph(R.string.notification_channels_help),
                ),
            ),
            HelpSection(
                R.string.pref_cat_notification_content,
                listOf(
                    HelpParagraph(R.string.pref_top_line_content, true, "top_line"),
                    HelpParagraph(R.string.pref_top_line_content_help),
                    HelpParagraph(R.string.pref_bottom_line_content, true, "bottom_line"),
                    HelpParagraph(R.string.pref_bottom_line_content_help),
                    HelpParagraph(R.string.pref_time_remaining_verbosity, true, "time_remaining_verbosity"),
                    HelpParagraph(R.string.pref_time_remaining_verbosity_help),
                    HelpParagraph(R.string.pref_vital_signs_content, true, "vital_signs_content"),
                    HelpParagraph(R.string.pref_vital_signs_content_help),
                    HelpParagraph(R.string.pref_expanded_notification, true, "expanded_notification_details"),
                    HelpParagraph(R.string.pref_expanded_notification_help),
                ),
            ),
            HelpSection(
                R.string.status_bar_icon_settings,
                listOf(
                    HelpParagraph(R.string.status_bar_icon_availability_help),
                    HelpParagraph(R.string.pref_icon_content, true, "icon_content"),
                    HelpParagraph(R.string.pref_icon_content_help),
                    HelpParagraph(R.string.pref_show_icon_unit, true, "show_icon_unit"),
                    HelpParagraph(R.string.pref_show_icon_unit_help),
                    HelpParagraph(R.string.pref_indicate_charging, true, "indicate_charging"),
                    HelpParagraph(R.string.pref_indicate_charging_help),
                ),
            ),
            if (hasDedicatedStatusChip) HelpSection(
                R.string.status_bar_chip_settings,
                listOf(
                    HelpParagraph(R.string.status_bar_chip_availability_help),
                    HelpParagraph(R.string.live_updates_notif_chan_name, true, "live_update_system_settings"),
                    HelpParagraph(R.string.settings_live_update_help),
                    HelpParagraph(R.string.pref_live_update_display, true, "live_update_display"),
                    HelpParagraph(R.string.pref_live_update_display_help),
                    HelpParagraph(R.string.pref_live_update_keep_main_notification, true, "live_update_keep_main_notification"),
                    HelpParagraph(R.string.pref_live_update_keep_main_notification_help),
                    HelpParagraph(R.string.pref_expanded_live_update, true, "expanded_live_update_details"),
                    HelpParagraph(R.string.pref_expanded_live_update_help),
                    HelpParagraph(R.string.pref_chip_content, true, "chip_content"),
                    HelpParagraph(R.string.pref_chip_content_help),
                    HelpParagraph(R.string.pref_chip_switching_interval, true, "chip_switching_interval"),
                    HelpParagraph(R.string.pref_chip_switching_interval_help),
                    HelpParagraph(R.string.pref_chip_indicate_charging, true, "chip_indicate_charging"),
                    HelpParagraph(R.string.pref_chip_indicate_charging_help),
                ),
            ) else null,
        )
        "advanced_settings" -> listOf(
            HelpSection(
                R.string.pref_cat_privileged_access,
                listOf(
                    HelpParagraph(R.string.pref_use_privileged_access, true, "use_privileged_access"),
                    HelpParagraph(R.string.pref_use_privileged_access_help),
                ),
            ),
            HelpSection(
                R.string.pref_cat_logging,
                listOf(
                    HelpParagraph(R.string.pref_enable_logging, true, "enable_logging"),
                    HelpParagraph(R.string.pref_enable_logging_help),
                    HelpParagraph(R.string.pref_history_sampling_mode, true, "history_sampling_mode"),
                    HelpParagraph(R.string.pref_history_sampling_mode_help),
                    HelpParagraph(R.string.pref_chart_gap_threshold, true, "chart_gap_threshold_minutes"),
                    HelpParagraph(R.string.pref_chart_gap_threshold_help),
                    HelpParagraph(R.string.pref_max_log_age, true, "max_log_age"),
                    HelpParagraph(R.string.pref_max_log_age_help),
                    HelpParagraph(R.string.pref_auto_log_export_title, true, "auto_log_export"),
                    HelpParagraph(R.string.auto_log_export_help),
                ),
            ),
            HelpSection(
                R.string.diag_monitor_operation,
                listOf(
                    HelpParagraph(R.string.diagnostics_help_overview),
                ),
                searchTerm = "background_monitoring",
            ),
            HelpSection(
                R.string.charging_diagnostics_title,
                listOf(
                    HelpParagraph(R.string.charging_diagnostics_help_overview),
                ),
                searchTerm = "charging_diagnostics_capture",
            ),
        )
        "alarms_settings" -> listOf(
            HelpSection(
                R.string.settings_overview,
                listOf(
                    HelpParagraph(R.string.alarm_settings_help),
                    HelpParagraph(
                        textResource = R.string.alarm_settings,
                        subheading = true,
                        iconResources = AlarmGroup.entries.map { it.alarmGroupIcon() },
                    ),
                    HelpParagraph(R.string.alarms_overview_channels_help),
                    HelpParagraph(R.string.alarms_add_threshold, true, "alarms_add_threshold"),
                    HelpParagraph(R.string.pref_alarm_threshold_help),
                    HelpParagraph(R.string.alarms_edit_threshold, true, "alarms_edit_threshold"),
                    HelpParagraph(R.string.alarms_threshold_edit_help),
                ),
            ),
            HelpSection(
                R.string.alarms_options_title,
                listOf(
                    HelpParagraph(R.string.pref_dismiss_low_battery_on_recovery, true),
                    HelpParagraph(R.string.pref_dismiss_low_battery_on_recovery_help),
                ),
            ),
        )
        "backup_restore_settings" -> listOf(
            HelpSection(
                R.string.pref_general_backup,
                listOf(
                    HelpParagraph(R.string.pref_export_general_backup, true, "export_general_backup"),
                    HelpParagraph(R.string.pref_export_general_backup_help),
                    HelpParagraph(R.string.pref_import_general_backup, true, "import_general_backup"),
                    HelpParagraph(R.string.pref_import_general_backup_help),
                ),
            ),
            HelpSection(
                R.string.settings_activity_subtitle,
                listOf(
                    HelpParagraph(R.string.pref_export_settings, true, "export_settings_backup"),
                    HelpParagraph(R.string.pref_export_settings_help),
                    HelpParagraph(R.string.pref_import_settings, true, "import_settings_backup"),
                    HelpParagraph(R.string.pref_import_settings_help),
                    HelpParagraph(R.string.settings_reset_title, true, "reset_default_settings"),
                    HelpParagraph(R.string.settings_reset_help),
                ),
            ),
            HelpSection(
                R.string.alarm_settings,
                listOf(
                    HelpParagraph(R.string.pref_export_alarms, true, "export_alarms_backup"),
                    HelpParagraph(R.string.pref_export_alarms_help),
                    HelpParagraph(R.string.pref_import_alarms, true, "import_alarms_backup"),
                    HelpParagraph(R.string.pref_import_alarms_help),
                ),
            ),
            HelpSection(
                R.string.pref_backup_device_data,
                listOf(
                    HelpParagraph(R.string.pref_export_device_data, true, "export_device_data_backup"),
                    HelpParagraph(R.string.pref_export_device_data_help),
                    HelpParagraph(R.string.pref_import_device_data, true, "import_device_data_backup"),
                    HelpParagraph(R.string.pref_import_device_data_help),
                    HelpParagraph(R.string.pref_import_logs_csv, true, "import_logs_csv_backup"),
                    HelpParagraph(R.string.csv_logs_import_help),
                ),
            ),
        )
        "advanced_info_help" -> listOf(
            HelpSection(
                R.string.settings_overview,
                listOf(
                    HelpParagraph(R.string.diag_help_overview),
                ),
            ),
            HelpSection(
                R.string.diag_overview,
                listOfNotNull(
                    HelpParagraph(R.string.diagnostics_service, true),
                    HelpParagraph(R.string.diagnostics_service_help),
                    HelpParagraph(R.string.diag_heartbeat, true),
                    HelpParagraph(R.string.diagnostics_heartbeat_help),
                    HelpParagraph(R.string.diagnostics_database, true),
                    HelpParagraph(R.string.diagnostics_database_help),
                    HelpParagraph(R.string.diagnostics_notifications, true),
                    HelpParagraph(R.string.notification_channels_help),
                    if (hasDedicatedStatusChip) HelpParagraph(R.string.live_updates_notif_chan_name, true) else null,
                    if (hasDedicatedStatusChip) HelpParagraph(R.string.settings_live_update_help) else null,
                    HelpParagraph(R.string.diagnostics_battery_optimization, true),
                    HelpParagraph(R.string.diagnostics_battery_optimization_help),
                    HelpParagraph(R.string.device_data_predictor, true),
                    HelpParagraph(R.string.diagnostics_predictor_help),
                ),
            ),
            HelpSection(
                R.string.nav_battery_group,
                listOf(
                    HelpParagraph(R.string.diag_section_counters, true),
                    HelpParagraph(R.string.diag_help_counters),
                    HelpParagraph(R.string.diag_section_capacity, true),
                    HelpParagraph(R.string.diag_help_capacity),
                ),
            ),
            HelpSection(
                R.string.diag_section_charging,
                listOf(
                    HelpParagraph(R.string.diag_help_charging),
                    HelpParagraph(R.string.charging_diagnostics_title, true, "charging_diagnostics_capture"),
                    HelpParagraph(R.string.charging_diagnostics_help_overview),
                ),
            ),
            HelpSection(
                R.string.diag_raw,
                listOf(
                    HelpParagraph(R.string.diag_help_raw_general),
                    HelpParagraph(R.string.diag_raw_values, true),
                    HelpParagraph(R.string.diag_help_service),
                    HelpParagraph(R.string.diag_section_sysfs, true),
                    HelpParagraph(R.string.diag_help_sysfs),
                    HelpParagraph(R.string.diag_section_metadata, true),
                    HelpParagraph(R.string.diag_help_metadata),
                    HelpParagraph(R.string.device_data_predictor, true),
                    HelpParagraph(R.string.diag_help_raw_predictor),
                ),
            ),
            HelpSection(
                R.string.diag_additional_sources,
                listOf(
                    HelpParagraph(R.string.diag_help_troubleshooting),
                    HelpParagraph(R.string.pref_cat_privileged_access, true, "use_privileged_access"),
                    HelpParagraph(R.string.pref_use_privileged_access_help),
                    HelpParagraph(R.string.diag_monitor_operation, true, "background_monitoring"),
                    HelpParagraph(R.string.diagnostics_help_overview),
                ),
            ),
            HelpSection(
                R.string.diagnostics_export,
                listOf(HelpParagraph(R.string.diag_export_report_help)),
                searchTerm = "diagnostics_export",
            ),
        )
        "charging_tools_help" -> listOf(
            HelpSection(
                R.string.charging_diagnostics_title,
                listOf(
                    HelpParagraph(R.string.charging_diagnostics_capture, true, "charging_diagnostics_capture"),
                    HelpParagraph(R.string.charging_diagnostics_help_steps),
                    HelpParagraph(R.string.charging_diagnostics_privileged_hint),
                    HelpParagraph(R.string.charging_diagnostics_report, true, "charging_diagnostics_report"),
                    HelpParagraph(R.string.charging_diagnostics_report_help),
                    HelpParagraph(R.string.charging_diagnostics_clear, true, "charging_diagnostics_clear"),
                    HelpParagraph(R.string.charging_diagnostics_clear_help),
                ),
            ),
        )
        "monitoring_help" -> listOf(
            HelpSection(
                R.string.diagnostics_permissions,
                listOfNotNull(
                    HelpParagraph(R.string.diagnostics_notifications, true, "diagnostics_notifications"),
                    HelpParagraph(R.string.notification_channels_help),
                    if (hasDedicatedStatusChip) HelpParagraph(R.string.live_updates_notif_chan_name, true, "diagnostics_live_updates") else null,
                    if (hasDedicatedStatusChip) HelpParagraph(R.string.settings_live_update_help) else null,
                    HelpParagraph(R.string.diagnostics_root, true, "diagnostics_root"),
                    HelpParagraph(R.string.diagnostics_root_help),
                    HelpParagraph(R.string.diagnostics_shizuku, true, "diagnostics_shizuku"),
                    HelpParagraph(R.string.diagnostics_shizuku_help),
                    HelpParagraph(R.string.monitoring_privileged_access_help),
                ),
            ),
            HelpSection(
                R.string.diagnostics_monitoring,
                listOf(
                    HelpParagraph(R.string.diagnostics_service, true, "diagnostics_service"),
                    HelpParagraph(R.string.diagnostics_service_help),
                    HelpParagraph(R.string.diagnostics_database, true, "diagnostics_database"),
                    HelpParagraph(R.string.diagnostics_database_help),
                    HelpParagraph(R.string.diagnostics_battery_optimization, true, "diagnostics_battery_optimization"),
                    HelpParagraph(R.string.monitoring_battery_optimization_help),
                    HelpParagraph(R.string.diagnostics_vendor_settings, true, "diagnostics_vendor_settings"),
                    HelpParagraph(R.string.diagnostics_vendor_settings_help),
                    HelpParagraph(R.string.diagnostics_dont_kill_my_app, true, "diagnostics_dont_kill_my_app"),
                    HelpParagraph(R.string.diagnostics_dont_kill_my_app_help),
                    HelpParagraph(R.string.diag_start_monitor, true, "monitor_start"),
                    HelpParagraph(R.string.diagnostics_start_help),
                    HelpParagraph(R.string.diag_stop_monitor, true, "monitor_stop"),
                    HelpParagraph(R.string.diag_stop_monitor_body),
                ),
            ),
            HelpSection(
                R.string.diagnostics_device_and_logs,
                listOf(
                    HelpParagraph(R.string.diagnostics_debug_logs, true, "debug_logging"),
                    HelpParagraph(R.string.diagnostics_debug_logs_help),
                    HelpParagraph(R.string.diagnostics_export, true, "diagnostics_export"),
                    HelpParagraph(R.string.diagnostics_help_report),
                    HelpParagraph(R.string.diagnostics_clear, true, "diagnostics_clear"),
                    HelpParagraph(R.string.diagnostics_clear_help),
                ),
            ),
        )
        // No category: the general "about" help page
        null -> listOf(
            HelpSection(R.string.help_cat_version, listOf(HelpParagraph(R.string.nav_help_version)), icon = R.drawable.ui_info),
            HelpSection(R.string.help_cat_open_source, listOf(HelpParagraph(R.string.help_open_source)), icon = R.drawable.ui_code),
            HelpSection(R.string.help_cat_acknowledgments, listOf(HelpParagraph(R.string.help_acknowledgments)), icon = R.drawable.ui_people),
            HelpSection(R.string.help_cat_frequently_asked_questions, listOf(HelpParagraph(R.string.help_frequently_asked_questions)), icon = R.drawable.ui_help),
            HelpSection(R.string.help_cat_contact, listOf(HelpParagraph(R.string.help_contact)), icon = R.drawable.ui_contact),
            HelpSection(R.string.help_cat_privacy, listOf(HelpParagraph(R.string.help_privacy)), icon = R.drawable.ui_shield),
            HelpSection(R.string.help_cat_no_warranty, listOf(HelpParagraph(R.string.help_no_warranty)), icon = R.drawable.ui_warning),
        )
        else -> listOf(
            HelpSection(
                R.string.settings_overview,
                listOf(HelpParagraph(R.string.settings_overview_help)),
            ),
            HelpSection(
                R.string.other_settings,
                listOf(HelpParagraph(R.string.other_settings_help)),
                searchTerm = "other_settings",
            ),
            HelpSection(
                R.string.tab_current_info,
                listOf(HelpParagraph(R.string.current_state_settings_help)),
                searchTerm = "current_state_settings",
            ),
            HelpSection(
                R.string.time_estimates_settings,
                listOf(HelpParagraph(R.string.time_estimates_settings_help)),
                searchTerm = "time_estimates_settings",
            ),
            HelpSection(
                R.string.notification_settings,
                listOf(HelpParagraph(R.string.notification_settings_help)),
                searchTerm = "notification_settings",
            ),
            HelpSection(
                R.string.advanced_settings,
                listOf(HelpParagraph(R.string.advanced_settings_help)),
                searchTerm = "advanced_settings",
            ),
            HelpSection(
                R.string.pref_backup_restore,
                listOf(HelpParagraph(R.string.backup_restore_help_overview)),
                searchTerm = "backup_restore_settings",
            ),
        )
    }
}
