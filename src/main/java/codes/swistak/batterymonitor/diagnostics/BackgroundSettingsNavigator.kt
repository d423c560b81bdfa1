/*
 * Opens the screens that decide whether background monitoring may keep running: Android's battery
 * optimization settings, the app's own details page (where manufacturers put their launch and
 * battery restrictions) and the dontkillmyapp.com page for this manufacturer. Each call reports
 * whether a screen could be started.
 */
package codes.swistak.batterymonitor.diagnostics

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import codes.swistak.batterymonitor.common.NotificationSettingsNavigator
import java.util.Locale

object BackgroundSettingsNavigator {
    /** Null when the power service is missing, so the state is unknown. */
    fun isIgnoringBatteryOptimizations(context: Context): Boolean? =
        (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.isIgnoringBatteryOptimizations(context.packageName)

    fun openBatteryOptimization(context: Context): Boolean =
        NotificationSettingsNavigator.start(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) ||
            openVendorSettings(context)

    fun openVendorSettings(context: Context): Boolean =
        NotificationSettingsNavigator.start(
            context,
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)),
        )

    fun openDontKillMyApp(context: Context): Boolean =
        NotificationSettingsNavigator.start(
            context,
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://dontkillmyapp.com/${Build.MANUFACTURER.lowercase(Locale.ROOT).replace(' ', '-')}"),
            ),
        )
}
