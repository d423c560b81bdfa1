/*
 * Restarts monitoring when Android has stopped the service although it is still wanted. schedule
 * arms an inexact repeating alarm (about every 15 minutes) that delivers a broadcast to this
 * receiver; on each one the service is started again if the desired state asks for it and no
 * instance is running.
 */
package codes.swistak.batterymonitor.monitoring

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log

class BackgroundServiceWatchdog : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != ACTION_CHECK) return
        if (isServiceDesired(context) && !BatteryInfoService.isRunning) {
            Log.i("BackgroundServiceWatchdog", "Monitoring is wanted but not running; restarting it")
            BatteryInfoService.startForegroundServiceSafely(context)
        }
    }

    companion object {
        const val ACTION_CHECK = "codes.swistak.batterymonitor.action.WATCHDOG_CHECK"

        fun isServiceDesired(context: Context): Boolean = MonitoringDesiredState.read(context)

        /** Re-arming replaces the previous alarm, since the pending intent is the same. */
        fun schedule(context: Context) {
            val alarms = context.getSystemService(AlarmManager::class.java) ?: return
            val pending = PendingIntent.getBroadcast(
                context,
                0,
                Intent(context, BackgroundServiceWatchdog::class.java).setAction(ACTION_CHECK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            alarms.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                pending,
            )
        }
    }
}
