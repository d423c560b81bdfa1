/*
 * Receives the automatic export alarm: runs the export through the provider off the main thread,
 * then schedules the next run whether or not this one succeeded.
 */
package codes.swistak.batterymonitor.logs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class AutoLogExportReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        Thread {
            try {
                AutoLogExportProvider.export(context, createWhenEmpty = false)
            } catch (error: Exception) {
                Log.w("LogExport", "Automatic export failed", error)
            } finally {
                try {
                    AutoLogExportProvider.schedule(context, "after")
                } catch (error: Exception) {
                    Log.w("LogExport", "Unable to schedule automatic export", error)
                }
                pending.finish()
            }
        }.start()
    }
}
