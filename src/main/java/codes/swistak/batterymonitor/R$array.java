/*
 * Maps the names of array resources to fixed integer identifiers, so other code can name an array
 * by a static field instead of by a string. The class is abstract and holds only static int
 * fields, so it carries no behavior and each value is simply read from its field. The ids form one
 * unbroken run starting at 0x7f030000 and rising by one per field, with the fields in alphabetical
 * order of name.
 */
package codes.swistak.batterymonitor;

public abstract class R$array
{

    /**
     * Most names come in _entries and _values pairs whose ids sit next to each other, with the
     * _entries id always one lower, as in 0x7f030000 and 0x7f030001 here.
     */
    public static int auto_log_export_format_entries = 0x7f030000;
    public static int auto_log_export_format_values = 0x7f030001;
    public static int auto_log_export_frequency_entries = 0x7f030002;
    public static int auto_log_export_frequency_values = 0x7f030003;
    public static int auto_log_export_mode_entries = 0x7f030004;
    public static int auto_log_export_mode_values = 0x7f030005;
    public static int battery_current_multiplier_entries = 0x7f030006;
    public static int battery_current_multiplier_values = 0x7f030007;
    public static int boot_pref_entries = 0x7f030008;
    public static int boot_pref_values = 0x7f030009;
    public static int charging_target_mode_entries = 0x7f03000a;
    public static int charging_target_mode_values = 0x7f03000b;
    /**
     * chart_gap_threshold_values has no matching _entries constant, unlike its neighbours, so the
     * pairing rule above does not hold for it.
     */
    public static int chart_gap_threshold_values = 0x7f03000c;
    public static int chip_content_entries = 0x7f03000d;
    public static int chip_content_values = 0x7f03000e;
    public static int chip_switching_interval_entries = 0x7f03000f;
    public static int chip_switching_interval_values = 0x7f030010;
    public static int healths = 0x7f030011;
    public static int history_sampling_mode_entries = 0x7f030012;
    public static int history_sampling_mode_values = 0x7f030013;
    public static int history_statuses = 0x7f030014;
    /**
     * history_statuses_old has its own id, one above history_statuses, and log_statuses_old below
     * follows the same pattern, so each of these arrays is referenced separately.
     */
    public static int history_statuses_old = 0x7f030015;
    public static int icon_content_entries = 0x7f030016;
    public static int icon_content_values = 0x7f030017;
    public static int live_update_display_entries = 0x7f030018;
    public static int live_update_display_values = 0x7f030019;
    public static int log_filters = 0x7f03001a;
    public static int log_statuses = 0x7f03001b;
    public static int log_statuses_old = 0x7f03001c;
    public static int long_duration_format_entries = 0x7f03001d;
    public static int long_duration_format_values = 0x7f03001e;
    public static int max_log_age_entries = 0x7f03001f;
    public static int max_log_age_values = 0x7f030020;
    public static int notification_battery_health_values = 0x7f030021;
    public static int notification_line_content_entries = 0x7f030022;
    public static int notification_line_content_values = 0x7f030023;
    public static int pluggeds = 0x7f030024;
    public static int prediction_type_entries = 0x7f030025;
    public static int prediction_type_values = 0x7f030026;
    public static int statuses = 0x7f030027;
    public static int temperature_unit_entries = 0x7f030028;
    public static int temperature_unit_values = 0x7f030029;
    public static int time_remaining_verbosity_entries = 0x7f03002a;
    public static int time_remaining_verbosity_values = 0x7f03002b;
    /**
     * vital_signs_content_chooser_entries has no _values partner, while the next two constants
     * form the usual pair under the shorter vital_signs_content prefix.
     */
    public static int vital_signs_content_chooser_entries = 0x7f03002c;
    public static int vital_signs_content_entries = 0x7f03002d;
    public static int vital_signs_content_values = 0x7f03002e;
}
