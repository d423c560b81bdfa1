/*
 * Sets up process-wide state at startup: stored settings are migrated first, then notification
 * channel names are refreshed for the current locale, automatic log export is scheduled, this
 * process is checked for widget ownership, and debug logging is started where allowed. onCreate
 * records the ownership flag and the starting locale list. onConfigurationChanged reads both,
 * refreshing widgets only in the owner process and channel names only when the locale list
 * changes. Channel-name work runs on an IO coroutine scope that lives as long as the application
 * object.
 */
package codes.swistak.batterymonitor.app

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList

import codes.swistak.batterymonitor.diagnostics.DebugLogCollector
import codes.swistak.batterymonitor.logs.AutoLogExportScheduler
import codes.swistak.batterymonitor.monitoring.notifications.NotificationChannels
import codes.swistak.batterymonitor.settings.migration.SettingsMigrationManager
import codes.swistak.batterymonitor.widgets.WidgetSettingsReceiver
import codes.swistak.batterymonitor.widgets.WidgetUpdateDispatcher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class BatteryMonitorApplication : Application() {
    /** Scope for refreshing notification-channel names off the main thread. */
    private val channelRefreshScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** True only in the process that hosts WidgetSettingsReceiver (the owner process). */
    private var ownsWidgets = false

    /** Locales last seen, to drive channel-name refresh on locale changes only. */
    private var notificationChannelLocales: LocaleList = LocaleList.getEmptyLocaleList()

    override fun onCreate() {
        super.onCreate()
        // Upgrade stored settings before anything else reads them.
        SettingsMigrationManager.migrate(
            getSharedPreferences(
                "codes.swistak.batterymonitor_preferences",
                Context.MODE_PRIVATE,
            ),
        )
        refreshChannelNames()
        // Storing the locales right after the refresh gives onConfigurationChanged its baseline,
        // so it re-translates names only when the list differs from the one these names were built
        // for.
        notificationChannelLocales = resources.configuration.locales
        AutoLogExportScheduler.ensureScheduled(this)

        // Only the process that hosts WidgetSettingsReceiver pushes widget updates.
        val processName = currentProcessName()
        // Plain equality means a process whose name could not be read (null) counts as the owner
        // only if the receiver's process name is also null.
        val isOwnerProcess =
            processName == packageManager.getReceiverInfo(
                ComponentName(this, WidgetSettingsReceiver::class.java),
                0,
            ).processName
        ownsWidgets = isOwnerProcess

        // Debug logging is only started in processes the collector allows.
        if (DebugLogCollector.shouldStartInProcess(processName)) {
            // The flag is read after migration, and defaults to false, so logging stays off when
            // the preference was never written.
            DebugLogCollector.sync(
                this,
                getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)
                    .getBoolean("debug_logging", false),
            )
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Configuration changes (e.g. locale) can affect widget content, so push fresh state.
        if (ownsWidgets) {
            WidgetUpdateDispatcher.refresh(this)
        }
        // Only refresh channel names when the locale list actually changed; this callback
        // also fires for unrelated configuration changes.
        val current = resources.configuration.locales
        // LocaleList compares its contents, so switching from en-US to de-DE triggers a refresh,
        // while a rotation leaves the lists equal and skips it.
        if (current != notificationChannelLocales) {
            refreshChannelNames()
            notificationChannelLocales = current
        }
    }

    /** Re-translate existing notification-channel names for the current locale. */
    private fun refreshChannelNames() {
        // Each block is launched on channelRefreshScope and runs on Dispatchers.IO; the
        // SupervisorJob keeps one failing block from cancelling later launches.
        NotificationChannels.refreshExistingChannelNames(this) { block ->
            channelRefreshScope.launch { block() }
        }
    }

    private fun currentProcessName(): String? {
        // Application.getProcessName exists only from API 28, so older devices use the
        // ActivityManager lookup, as do newer ones where the call throws or returns an empty name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // If the name can't be read, fall through to the running-processes fallback.
            val name = runCatching { Application.getProcessName() }.getOrNull()
            if (!name.isNullOrEmpty()) return name
        }
        val activityManager = getSystemService(ACTIVITY_SERVICE) as? ActivityManager
        // Finds this process by pid among the app's running processes and yields null if the
        // service, the list or a matching entry is missing.
        return activityManager
            ?.runningAppProcesses
            ?.firstOrNull { it.pid == android.os.Process.myPid() }
            ?.processName
    }
}
