/*
 * Clears every known settings key from a SharedPreferences editor so that later reads fall back to
 * their defaults. The key set is the union of both importer schemas plus listed keys that no
 * schema covers, and the set union drops duplicates. The caller must still apply or commit the
 * editor for the removals to take effect.
 */
package codes.swistak.batterymonitor.settings;

import android.content.SharedPreferences;

import codes.swistak.batterymonitor.settings.backup.Version1SettingsImporter;
import codes.swistak.batterymonitor.settings.backup.Version4SettingsImporter;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class SettingsReset {
	public static final SettingsReset INSTANCE;

	private SettingsReset() {
	}

	static {
		SettingsReset instance = new SettingsReset();
		INSTANCE = instance;
	}

	public final void reset(SharedPreferences.Editor editor) {
		String[] nonDefaultKeys = new String[] {"vital_signs_content", "vital_signs_order", "chip_content", "chip_content_order", "debug_logging", "battery_current_multiplier_detection_pending", "auto_log_export_frequency", "auto_log_export_mode", "auto_log_export_format", "auto_log_export_directory", "last_auto_log_export_time", "next_auto_log_export_time", "last_log_export_time", "last_log_export_id", "last_auto_log_export_id", "display_current_in_notification", "use_privileged_battery_current", "battery_current_source", "enable_advanced_stats"};
		// Keys of both backup schemas plus the keys that have no schema default
		Set<String> keys = (Set<String>) SetsKt.plus(SetsKt.plus(Version1SettingsImporter.INSTANCE.getSchema().keySet(), (Iterable) Version4SettingsImporter.INSTANCE.getSchema().keySet()), (Iterable) SetsKt.setOf(nonDefaultKeys));
		for (String key : keys) {
			// Removing a key that was never stored leaves the editor unaffected, so the set may
			// safely include keys never written.
			editor.remove(key);
		}
	}
}
