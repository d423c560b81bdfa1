/*
 * Handles boot and package-replaced broadcasts. On boot it records the event in the log database,
 * and in every case it refreshes widgets, schedules the watchdog and log export, and either starts
 * monitoring or draws the stopped widget state. The log write and widget refresh run on
 * BatteryInfoService.monitoringPersistence while goAsync keeps the broadcast pending; everything
 * else runs on the calling thread.
 */
package codes.swistak.batterymonitor.monitoring

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import codes.swistak.batterymonitor.logs.AutoLogExportScheduler
import codes.swistak.batterymonitor.logs.LogDatabase
import codes.swistak.batterymonitor.widgets.LegacyWidgetRenderer
import codes.swistak.batterymonitor.widgets.WidgetUpdateDispatcher

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (
            action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) {
            return
        }

        val prefs = context.getSharedPreferences(
            "codes.swistak.batterymonitor_preferences",
            Context.MODE_PRIVATE
        )
        val shouldStartMonitoring = MonitoringDesiredState.afterSystemEvent(context, action)

        // Only real boots are logged, and logging is on when the preference was never set.
        val shouldLogBoot = action == Intent.ACTION_BOOT_COMPLETED &&
            prefs.getBoolean("enable_logging", true)
        // Captured before the deferred work, so the log gets the broadcast's arrival time rather
        // than the time the executor ran.
        val bootTimestamp = System.currentTimeMillis()
        val widgetUpdate = goAsync()
        BatteryInfoService.monitoringPersistence.execute {
            try {
                if (shouldLogBoot) {
                    try {
                        val database = LogDatabase(context)
                        try {
                            database.logBoot(bootTimestamp)
                        } finally {
                            database.close()
                        }
                    } catch (e: Exception) {
                        Log.e("BootCompletedReceiver", "Unable to record reboot", e)
                    }
                }
            } finally {
                // Sits in finally so a failed log write still refreshes widgets. The pending
                // result finishes only in the refresh callback, which closes the broadcast.
                WidgetUpdateDispatcher.refresh(context) { widgetUpdate.finish() }
            }
        }

        BackgroundServiceWatchdog.schedule(context)
        if (shouldStartMonitoring) {
            BatteryInfoService.startForegroundServiceSafely(context)
        } else {
            LegacyWidgetRenderer.renderStopped(context)
        }
        AutoLogExportScheduler.ensureScheduled(context)
    }
}

/**
 * Package replacement restores the previous enabled state. A boot starts monitoring for mode
 * always, or for auto when monitoring was enabled; auto with monitoring off gives false. Other
 * actions give false.
 */
fun shouldStartMonitoringAfterSystemEvent(
    action: String?,
    startMode: String?,
    monitoringWasEnabled: Boolean,
): Boolean = when (action) {
    Intent.ACTION_MY_PACKAGE_REPLACED -> monitoringWasEnabled
    Intent.ACTION_BOOT_COMPLETED -> startMode == "always" || (startMode == "auto" && monitoringWasEnabled)
    else -> false
}
