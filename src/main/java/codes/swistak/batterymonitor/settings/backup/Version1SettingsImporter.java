/*
 * Converts a settings backup in the version 1 layout into current preference keys, writing through
 * a caller-supplied SharedPreferences.Editor. getSchema exposes the accepted keys and their value
 * types, built once in the static block. restore walks every source entry, renames, merges, drops
 * or copies it, then writes fixed values and the merged results, and finally removes every legacy
 * key from the editor. The caller is left to commit or apply the editor.
 */
package codes.swistak.batterymonitor.settings.backup;

import android.content.SharedPreferences;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class Version1SettingsImporter implements SettingsImporter {
  public static final Version1SettingsImporter INSTANCE = new Version1SettingsImporter();

  /**
   * Read-only map from each version 1 key to its expected value class; boolean keys use the
   * primitive Boolean.TYPE and the rest use String.class.
   */
  public static final Map<String, Class<?>> schema;

  @Override
  public Map<String, Class<?>> getSchema() {
    return schema;
  }

  @Override
  public void restore(SharedPreferences.Editor editor, Map<String, ?> sourceSettings) {
    // Both getClass calls throw NullPointerException on a null argument before any edit is queued.
    editor.getClass();
    sourceSettings.getClass();
    // Both stay null until a matching key is seen, so the later writes happen only when the backup
    // held that setting.
    Boolean preferAverageBatteryCurrent = null;
    Boolean displayCurrentInNotification = null;
    for (Map.Entry<String, ?> entry : sourceSettings.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      switch (key) {
        case "current_hack_multiplier":
          // A null value throws NullPointerException here, and a non-String value fails the cast;
          // the same holds for the other getClass checks below.
          value.getClass();
          String multiplier = (String) value;
          editor.putString(
                  "battery_current_multiplier",
                  multiplier
          );
          // Clearing this key alongside the restored multiplier means the restored value is used
          // in place of any pending detection.
          editor.remove("battery_current_multiplier_detection_pending");
          continue;
        case "display_current_in_vital_stats":
          value.getClass();
          // Held until after the loop and then written under its new key,
          // display_current_in_notification.
          displayCurrentInNotification = (Boolean) value;
          continue;
        // These legacy keys are not copied; the removals after the loop clear them from the
        // preferences as well.
        case "enable_current_hack":
        case "current_hack_prefer_fs":
        case "display_current_in_main_window":
        case "auto_refresh_current_in_main_window":
          continue;
        case "prefer_current_avg_in_vital_stats":
        case "prefer_current_avg_in_main_window":
          // Either legacy preference being enabled enables the merged one
          if (
                  preferAverageBatteryCurrent == null ||
                  preferAverageBatteryCurrent == false
          ) {
            // Once a true value is stored, later keys skip this branch, so the order of the two
            // keys does not matter: vital stats false with main window true gives true, and true
            // with false also gives true.
            value.getClass();
            preferAverageBatteryCurrent = (Boolean) value;
          }
          continue;
        default:
          // Keys not handled above are passed on unchanged to putSetting.
          SettingsImporterKt.putSetting(editor, key, value);
      }
    }
    // Written after the loop, so these fixed values replace any value the default branch queued
    // under the same key in this editor.
    editor.putBoolean("use_privileged_access", false);
    editor.putString("battery_current_refresh_interval", "2");
    if (displayCurrentInNotification != null) {
      editor.putBoolean(
              "display_current_in_notification",
              displayCurrentInNotification
      );
    }
    if (preferAverageBatteryCurrent != null) {
      editor.putBoolean(
              "prefer_average_battery_current",
              preferAverageBatteryCurrent
      );
    }
    // These removals clear every legacy key, including ones absent from the backup, so stale
    // values from the existing preferences do not remain.
    editor.remove("enable_current_hack");
    editor.remove("current_hack_prefer_fs");
    editor.remove("current_hack_multiplier");
    editor.remove("display_current_in_vital_stats");
    editor.remove("prefer_current_avg_in_vital_stats");
    editor.remove("display_current_in_main_window");
    editor.remove("prefer_current_avg_in_main_window");
    editor.remove("auto_refresh_current_in_main_window");
  }

  private Version1SettingsImporter() { }

  static {
    // Filled by the puts below and frozen by build into the read-only schema.
    Map<String, Class<?>> workingSchema = MapsKt.createMapBuilder();
    workingSchema.put("enable_logging", Boolean.TYPE);
    workingSchema.put("max_log_age", String.class);
    workingSchema.put("icon_content", String.class);
    workingSchema.put("show_icon_unit", Boolean.TYPE);
    workingSchema.put("convert_to_fahrenheit", Boolean.TYPE);
    workingSchema.put("autostart", String.class);
    workingSchema.put("prediction_type", String.class);
    workingSchema.put("indicate_charging", Boolean.TYPE);
    workingSchema.put("chip_content", String.class);
    workingSchema.put("chip_switching_interval", String.class);
    workingSchema.put("chip_indicate_charging", Boolean.TYPE);
    workingSchema.put("live_update_display", String.class);
    workingSchema.put("live_update_keep_main_notification", Boolean.TYPE);
    workingSchema.put("top_line", String.class);
    workingSchema.put("bottom_line", String.class);
    workingSchema.put("time_remaining_verbosity", String.class);
    workingSchema.put("status_duration_in_vital_signs", Boolean.TYPE);
    workingSchema.put("enable_current_hack", Boolean.TYPE);
    workingSchema.put("current_hack_prefer_fs", Boolean.TYPE);
    workingSchema.put("current_hack_multiplier", String.class);
    workingSchema.put("display_current_in_vital_stats", Boolean.TYPE);
    workingSchema.put("prefer_current_avg_in_vital_stats", Boolean.TYPE);
    workingSchema.put("display_current_in_main_window", Boolean.TYPE);
    workingSchema.put("prefer_current_avg_in_main_window", Boolean.TYPE);
    workingSchema.put("auto_refresh_current_in_main_window", Boolean.TYPE);
    schema = MapsKt.build(workingSchema);
  }
}
