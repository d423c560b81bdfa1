/*
 * Maps preference and screen-entry keys to drawable icons for the settings UI. A static
 * initializer builds one ordered list of SettingIcon entries, each pairing a key with a title
 * string and a drawable, then derives a key-to-drawable lookup from that list, so both exist
 * before any method here runs. settingIcon always yields a drawable by falling back to a generic
 * settings icon, helpHeadingIcon also tries legacy category headings and may return null, and
 * alarmGroupIcon picks a fixed icon for each alarm group.
 */
@file:JvmName("SettingIconsKt")

package codes.swistak.batterymonitor.ui.settings

import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.alarms.AlarmGroup

/**
 * Every SettingIcon in declaration order; it is the only source iconsByKey is built from, so
 * adding an entry here is enough to make its key resolvable.
 */
// Keys must stay unique for the lookup to keep every entry, since the map build below
// keeps the last drawable for a repeated key. Several keys share a drawable (ui_current,
// ui_bell, ui_clock and others), and live_update_system_settings and
// diagnostics_live_updates share a title string.
val settingIcons: List<SettingIcon> = listOf(
    SettingIcon("ui_color_source", R.string.settings_color_palette, R.drawable.ui_palette),
    SettingIcon("ui_brightness", R.string.settings_brightness, R.drawable.ui_brightness),
    SettingIcon("change_app_language", R.string.pref_change_app_language, R.drawable.ui_language),
    SettingIcon("temperature_unit", R.string.pref_temperature_unit, R.drawable.ui_temp),
    SettingIcon("long_duration_format", R.string.pref_long_duration_format, R.drawable.ui_clock),
    SettingIcon("autostart", R.string.pref_autostart_at_boot, R.drawable.ui_refresh),
    SettingIcon("show_remaining_charge", R.string.pref_show_remaining_charge, R.drawable.ui_battery),
    SettingIcon("battery_current_multiplier", R.string.pref_battery_current_multiplier, R.drawable.ui_current),
    SettingIcon("prefer_average_battery_current", R.string.pref_prefer_average_battery_current, R.drawable.ui_current),
    SettingIcon("prediction_type", R.string.pref_prediction_type, R.drawable.ui_history),
    SettingIcon("charging_target_mode", R.string.pref_charging_target_mode, R.drawable.ui_target),
    SettingIcon("custom_charging_target", R.string.pref_custom_charging_target, R.drawable.ui_target),
    SettingIcon("discharging_target", R.string.pref_discharging_target, R.drawable.ui_target),
    SettingIcon("enable_notifications_button", R.string.pref_manage_main_channel, R.drawable.ui_bell),
    SettingIcon("dismiss_low_battery_on_recovery", R.string.pref_dismiss_low_battery_on_recovery, R.drawable.ui_bell),
    SettingIcon("top_line", R.string.pref_top_line_content, R.drawable.ui_text),
    SettingIcon("bottom_line", R.string.pref_bottom_line_content, R.drawable.ui_text),
    SettingIcon("time_remaining_verbosity", R.string.pref_time_remaining_verbosity, R.drawable.ui_clock),
    SettingIcon("vital_signs_content", R.string.pref_vital_signs_content, R.drawable.ui_heart),
    SettingIcon("expanded_notification_details", R.string.pref_expanded_notification, R.drawable.ui_fullscreen),
    SettingIcon("icon_content", R.string.pref_icon_content, R.drawable.ui_battery),
    SettingIcon("show_icon_unit", R.string.pref_show_icon_unit, R.drawable.ui_unit),
    SettingIcon("indicate_charging", R.string.pref_indicate_charging, R.drawable.ui_bolt),
    SettingIcon("live_update_system_settings", R.string.live_updates_notif_chan_name, R.drawable.ui_bell),
    SettingIcon("live_update_display", R.string.pref_live_update_display, R.drawable.ui_visibility),
    SettingIcon("live_update_keep_main_notification", R.string.pref_live_update_keep_main_notification, R.drawable.ui_layers),
    SettingIcon("expanded_live_update_details", R.string.pref_expanded_live_update, R.drawable.ui_fullscreen),
    SettingIcon("chip_content", R.string.pref_chip_content, R.drawable.ui_heart),
    SettingIcon("chip_switching_interval", R.string.pref_chip_switching_interval, R.drawable.ui_clock),
    SettingIcon("chip_indicate_charging", R.string.pref_chip_indicate_charging, R.drawable.ui_bolt),
    SettingIcon("use_privileged_access", R.string.pref_use_privileged_access, R.drawable.ui_shield),
    SettingIcon("enable_logging", R.string.pref_enable_logging, R.drawable.ui_storage),
    SettingIcon("history_sampling_mode", R.string.pref_history_sampling_mode, R.drawable.ui_clock),
    SettingIcon("chart_gap_threshold_minutes", R.string.pref_chart_gap_threshold, R.drawable.ui_history),
    SettingIcon("max_log_age", R.string.pref_max_log_age, R.drawable.ui_calendar),
    SettingIcon("auto_log_export", R.string.pref_auto_log_export_title, R.drawable.ui_export),
    SettingIcon("auto_log_export_frequency", R.string.pref_auto_log_export_frequency, R.drawable.ui_clock),
    SettingIcon("auto_log_export_mode", R.string.pref_auto_log_export_mode, R.drawable.ui_storage),
    SettingIcon("auto_log_export_format", R.string.pref_auto_log_export_format, R.drawable.ui_code),
    SettingIcon("auto_log_export_directory", R.string.pref_auto_log_export_directory, R.drawable.ui_folder),
    SettingIcon("export_general_backup", R.string.pref_export_general_backup, R.drawable.ui_export),
    SettingIcon("import_general_backup", R.string.pref_import_general_backup, R.drawable.ui_import),
    SettingIcon("export_settings_backup", R.string.pref_export_settings, R.drawable.ui_export),
    SettingIcon("import_settings_backup", R.string.pref_import_settings, R.drawable.ui_import),
    SettingIcon("export_alarms_backup", R.string.pref_export_alarms, R.drawable.ui_export),
    SettingIcon("import_alarms_backup", R.string.pref_import_alarms, R.drawable.ui_import),
    SettingIcon("export_device_data_backup", R.string.pref_export_device_data, R.drawable.ui_export),
    SettingIcon("import_device_data_backup", R.string.pref_import_device_data, R.drawable.ui_import),
    SettingIcon("import_logs_csv_backup", R.string.pref_import_logs_csv, R.drawable.ui_import),
    SettingIcon("reset_default_settings", R.string.settings_reset_title, R.drawable.ui_refresh),
    SettingIcon("alarms_add_threshold", R.string.alarms_add_threshold, R.drawable.ui_plus),
    SettingIcon("alarms_edit_threshold", R.string.alarms_edit_threshold, R.drawable.ui_more),
    SettingIcon("background_monitoring", R.string.diag_monitor_operation, R.drawable.ui_current),
    SettingIcon("debug_logging", R.string.diagnostics_debug_logs, R.drawable.ui_code),
    SettingIcon("diagnostics_battery_optimization", R.string.diagnostics_battery_optimization, R.drawable.ui_battery),
    SettingIcon("diagnostics_vendor_settings", R.string.diagnostics_vendor_settings, R.drawable.ui_external),
    SettingIcon("diagnostics_dont_kill_my_app", R.string.diagnostics_dont_kill_my_app, R.drawable.ui_external),
    SettingIcon("diagnostics_notifications", R.string.diagnostics_notifications, R.drawable.ui_bell),
    SettingIcon("diagnostics_service", R.string.diagnostics_service, R.drawable.ui_current),
    SettingIcon("diagnostics_heartbeat", R.string.diag_heartbeat, R.drawable.ui_clock),
    SettingIcon("diagnostics_live_updates", R.string.live_updates_notif_chan_name, R.drawable.ui_bell),
    SettingIcon("hint", R.string.charging_diagnostics_instructions_hint, R.drawable.ui_help),
    SettingIcon("diagnostics_database", R.string.diagnostics_database, R.drawable.ui_storage),
    SettingIcon("diagnostics_root", R.string.diagnostics_root, R.drawable.ui_shield),
    SettingIcon("diagnostics_shizuku", R.string.diagnostics_shizuku, R.drawable.ui_shield),
    SettingIcon("diagnostics_export", R.string.diagnostics_export, R.drawable.ui_export),
    SettingIcon("diagnostics_clear", R.string.diagnostics_clear, R.drawable.ui_delete),
    SettingIcon("monitor_start", R.string.diag_start_monitor, R.drawable.ui_bolt),
    SettingIcon("monitor_stop", R.string.diag_stop_monitor, R.drawable.ui_stop),
    SettingIcon("charging_diagnostics_capture", R.string.charging_diagnostics_capture, R.drawable.ui_plug),
    SettingIcon("charging_diagnostics_report", R.string.charging_diagnostics_report, R.drawable.ui_export),
    SettingIcon("charging_diagnostics_clear", R.string.charging_diagnostics_clear, R.drawable.ui_delete),
)

/**
 * Key to drawable resource id, boxed as Integer, in the same order as settingIcons; the title
 * ids are not carried into this map.
 */
// Initial capacity comes from the list size (72 entries) through mapCapacity, raised to at
// least 16, so the map is sized for all entries up front; collectionSizeOrDefault returns
// the real size because the list is a Collection, and the 10 applies only to other
// iterables.
// LinkedHashMap keeps insertion order, so iterating iconsByKey follows the same order as
// settingIcons.
// Each entry becomes a key-to-drawable Pair that is unpacked straight into the map; a
// key seen twice would overwrite the earlier drawable.
val iconsByKey: Map<String, Int> = settingIcons.associate { it.key to it.drawable }

/**
 * Always returns a usable drawable id: a key absent from the map, including a null key, which
 * LinkedHashMap looks up without throwing, gives R.drawable.ui_settings. For example
 * "autostart" yields ui_refresh, while an unlisted key such as "foo" yields ui_settings.
 */
fun settingIcon(key: String?): Int = iconsByKey[key] ?: R.drawable.ui_settings

/**
 * Unlike settingIcon, returns null instead of a default. Order matters: a key found in
 * iconsByKey wins even if it also names a legacy category, and
 * SettingsCategory.Companion.fromLegacy is consulted only after that lookup misses.
 */
fun helpHeadingIcon(key: String?): Int? {
    // A null key short-circuits to null without touching either lookup.
    if (key != null) {
        val num = iconsByKey[key]
        if (num == null) {
            // Fall back to the icon of a legacy category heading
            val category = SettingsCategory.fromLegacy(key)
            // A null from fromLegacy means the key is neither a listed setting nor a legacy
            // heading, which ends in null.
            if (category != null) {
                return category.icon
            }
            return null
        }
        return num
    }
    return null
}

/**
 * Maps each of the four AlarmGroup constants to a fixed drawable. A null group makes the enum
 * switch throw NullPointerException, and any constant not listed reaches the default branch
 * and throws NoWhenBranchMatchedException, so a new AlarmGroup value needs its own case here.
 */
fun AlarmGroup.alarmGroupIcon(): Int = when (this) {
    AlarmGroup.LEVEL -> R.drawable.ui_battery
    AlarmGroup.STATUS -> R.drawable.ui_heart
    AlarmGroup.TARGETS -> R.drawable.ui_target
    AlarmGroup.TEMPERATURE -> R.drawable.ui_temp
}
