/*
 * Restores version 4 settings backups by handing the whole map to SettingsBackupCodec.restore,
 * with no key renaming of its own. The schema is derived from Version3SettingsImporter's schema:
 * it adds newer keys and swaps superseded ones, such as convert_to_fahrenheit for
 * temperature_unit. The static block reads that importer's INSTANCE, so Version3SettingsImporter
 * is initialized before this schema can be built.
 */
package codes.swistak.batterymonitor.settings.backup;

import android.content.SharedPreferences;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class Version4SettingsImporter implements SettingsImporter {
  public static final Version4SettingsImporter INSTANCE = new Version4SettingsImporter();

  public static final Map<String, Class<?>> schema;

  @Override
  public Map<String, Class<?>> getSchema() {
    return schema;
  }

  @Override
  public void restore(SharedPreferences.Editor editor, Map<String, ?> sourceSettings) {
    editor.getClass();
    sourceSettings.getClass();
    // Both arguments are checked for null first, so a null throws before the codec is reached.
    SettingsBackupCodec.INSTANCE.restore(editor, sourceSettings);
  }

  private Version4SettingsImporter() { }

  static {
    Map<String, Class<?>> workingSchema = MapsKt.createMapBuilder();
    // Starts from a copy of the version 3 keys; the puts and removes below apply only to this
    // builder.
    workingSchema.putAll(Version3SettingsImporter.INSTANCE.getSchema());
    workingSchema.put("vital_signs_power", Boolean.TYPE);
    workingSchema.put("vital_signs_power_order", Integer.TYPE);
    workingSchema.put("chip_content_power", Boolean.TYPE);
    workingSchema.put("chip_content_power_order", Integer.TYPE);
    workingSchema.put("ui_color_source", String.class);
    workingSchema.put("ui_brightness", String.class);
    // The boolean Fahrenheit flag is dropped and replaced by the String key temperature_unit.
    workingSchema.remove("convert_to_fahrenheit");
    workingSchema.put("temperature_unit", String.class);
    workingSchema.put("long_duration_format", String.class);
    workingSchema.put("charging_target_mode", String.class);
    workingSchema.put("custom_charging_target", Integer.TYPE);
    workingSchema.put("discharging_target", Integer.TYPE);
    // The privileged-current flag is replaced by use_privileged_access; removing a key that is
    // absent leaves the builder unchanged.
    workingSchema.remove("use_privileged_battery_current");
    workingSchema.put("use_privileged_access", Boolean.TYPE);
    workingSchema.put("expanded_notification_details", Boolean.TYPE);
    workingSchema.put("expanded_live_update_details", Boolean.TYPE);
    workingSchema.put("dismiss_low_battery_on_recovery", Boolean.TYPE);
    workingSchema.put("history_sampling_mode", String.class);
    workingSchema.put("chart_gap_threshold_minutes", String.class);
    // Freezes the builder into the read-only map returned by getSchema.
    schema = MapsKt.build(workingSchema);
  }
}
