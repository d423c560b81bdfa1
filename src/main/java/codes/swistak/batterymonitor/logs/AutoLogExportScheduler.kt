/*
 * Keeps one alarm for the next automatic log export while automatic export is on. The due time is
 * stored as next_auto_log_export_time, so it survives restarts: ensureScheduled re-arms it (a time
 * already passed fires at once), and a run schedules the following one a frequency later. Calls
 * from anywhere go through AutoLogExportProvider, which runs the *InMainProcess functions.
 */
package codes.swistak.batterymonitor.logs

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import java.time.Instant
import java.time.ZoneId

object AutoLogExportScheduler {
    private const val NEXT_KEY = "next_auto_log_export_time"

    fun ensureScheduled(context: Context) {
        try {
            AutoLogExportProvider.schedule(context, "ensure")
        } catch (error: Exception) {
            Log.w("LogExport", "Unable to schedule automatic export", error)
        }
    }

    fun ensureScheduledInMainProcess(context: Context) {
        val next = preferences(context).getLong(NEXT_KEY, Long.MIN_VALUE)
        if (next == Long.MIN_VALUE) rescheduleInMainProcess(context) else arm(context, next)
    }

    // The next run follows the one just due, a frequency later but never in the past.
    fun scheduleAfterRunInMainProcess(context: Context) {
        val now = System.currentTimeMillis()
        var next = preferences(context).getLong(NEXT_KEY, now).coerceAtMost(now)
        while (next <= now) next = after(context, next)
        arm(context, next)
    }

    fun rescheduleInMainProcess(context: Context) = arm(context, after(context, System.currentTimeMillis()))

    fun cancelInMainProcess(context: Context) {
        alarmManager(context)?.cancel(pendingIntent(context))
        preferences(context).edit().remove(NEXT_KEY).commit()
    }

    private fun arm(context: Context, time: Long) {
        if (AutoLogExporter.destination(context) == null) return cancelInMainProcess(context)
        check(preferences(context).edit().putLong(NEXT_KEY, time).commit()) { "Could not save the export schedule" }
        alarmManager(context)?.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent(context))
    }

    // Daily, weekly or monthly after time, in calendar terms of the current zone.
    private fun after(context: Context, time: Long): Long {
        val start = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault())
        val next = when (preferences(context).getString("auto_log_export_frequency", "daily")) {
            "weekly" -> start.plusWeeks(1)
            "monthly" -> start.plusMonths(1)
            else -> start.plusDays(1)
        }
        return next.toInstant().toEpochMilli()
    }

    private fun pendingIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context,
        0,
        Intent(context, AutoLogExportReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun alarmManager(context: Context) = context.getSystemService(AlarmManager::class.java)

    private fun preferences(context: Context) =
        context.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)
}
