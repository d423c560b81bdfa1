/*
 * Forwards a settings launch to BatteryInfoActivity by turning the requested preference screen
 * extra into section and detail extras, then finishes itself.
 */
package codes.swistak.batterymonitor.settings

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import codes.swistak.batterymonitor.app.BatteryInfoActivity
import codes.swistak.batterymonitor.ui.settings.SettingsCategory

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val requestedPrefScreen = intent.getStringExtra("codes.swistak.batterymonitor.PrefScreen")
        // SINGLE_TOP with CLEAR_TOP reuses an existing BatteryInfoActivity on the task and clears
        // activities above it rather than stacking a new copy.
        val detail = Intent(this, BatteryInfoActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (requestedPrefScreen == "diagnostics_settings") {
            detail
                .putExtra("codes.swistak.batterymonitor.EXTRA_SECTION", "diagnostics")
                .putExtra(
                    "codes.swistak.batterymonitor.EXTRA_DETAIL",
                    "monitor",
                )
        } else {
            detail.putExtra("codes.swistak.batterymonitor.EXTRA_SECTION", "settings")
            // When fromLegacy gives null, no detail extra is added and only the settings section
            // is sent.
            SettingsCategory.fromLegacy(requestedPrefScreen)?.let { category ->
                detail.putExtra("codes.swistak.batterymonitor.EXTRA_DETAIL", "settings:${category.route}")
            }
        }
        startActivity(detail)
        finish()
    }
}
