/*
 * Forwarding activity. It opens BatteryInfoActivity at its help section, reusing an existing
 * instance and clearing activities above it. It passes a detail of "help:" plus the requested
 * preference screen, or "settings" when none is given, then finishes itself.
 */
package codes.swistak.batterymonitor.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import codes.swistak.batterymonitor.app.BatteryInfoActivity;

public final class SettingsHelpActivity extends AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, BatteryInfoActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("codes.swistak.batterymonitor.EXTRA_SECTION", "help");
		String prefScreen = this.getIntent().getStringExtra("codes.swistak.batterymonitor.PrefScreen");
		if (prefScreen == null)
			prefScreen = "settings";
		this.startActivity(intent.putExtra("codes.swistak.batterymonitor.EXTRA_DETAIL", "help:" + prefScreen));
		this.finish();
	}
}
