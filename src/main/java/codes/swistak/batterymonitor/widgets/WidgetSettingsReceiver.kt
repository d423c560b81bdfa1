/*
 * Handles the broadcasts that the companion helpers send to this receiver: a history-changed
 * action, a bare refresh, or a refresh carrying a settings bundle. Each path ends in a
 * WidgetUpdateDispatcher call, and goAsync keeps the broadcast open until the dispatcher's
 * callback calls finish.
 */
package codes.swistak.batterymonitor.widgets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import codes.swistak.batterymonitor.logs.AutoLogExportProvider
import codes.swistak.batterymonitor.monitoring.BackgroundServiceWatchdog
import codes.swistak.batterymonitor.settings.SettingsSnapshot

class WidgetSettingsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "codes.swistak.batterymonitor.WIDGET_HISTORY_CHANGED") {
            // Without goAsync the broadcast would count as done when onReceive returns, before the
            // dispatcher's callback runs.
            val pending = goAsync()
            WidgetUpdateDispatcher.historyChanged(context) { pending.finish() }
            return
        }
        // With no settings bundle, this is a plain refresh: if the service is not desired, the
        // stopped state is drawn first.
        val settings = intent.getBundleExtra("widget_settings") ?: run {
            if (!BackgroundServiceWatchdog.isServiceDesired(context)) LegacyWidgetRenderer.renderStopped(context)
            val pending = goAsync()
            WidgetUpdateDispatcher.refresh(context) { pending.finish() }
            return
        }
        val preferences = context.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)
        // If the snapshot is not applied, the method returns without any rendering or refresh.
        if (!AutoLogExportProvider.applyMonitoringSnapshot(context, preferences, settings)) return
        if (!BackgroundServiceWatchdog.isServiceDesired(context)) LegacyWidgetRenderer.renderStopped(context)
        val pending = goAsync()
        WidgetUpdateDispatcher.refresh(context) { pending.finish() }
    }

    companion object {
        internal fun refresh(context: Context) {
            context.sendBroadcast(Intent(context, WidgetSettingsReceiver::class.java))
        }

        internal fun historyChanged(context: Context) {
            context.sendBroadcast(
                Intent(context, WidgetSettingsReceiver::class.java).setAction("codes.swistak.batterymonitor.WIDGET_HISTORY_CHANGED"),
            )
        }

        /**
         * The captured preferences travel in the widget_settings extra, and onReceive applies them
         * before refreshing.
         */
        internal fun synchronize(context: Context, preferences: SharedPreferences) {
            val intent = Intent(context, WidgetSettingsReceiver::class.java)
                .putExtra("widget_settings", SettingsSnapshot.capture(preferences))
            context.sendBroadcast(intent)
        }
    }
}
