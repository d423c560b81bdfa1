/*
 * Checks the scheduled automatic export to a document chosen in settings. The test stores the
 * document's Uri in preferences and calls AutoLogExportProvider.schedule to arm an alarm aimed at
 * AutoLogExportReceiver. It fires that alarm through the shadow AlarmManager and reads the
 * resulting watermark through the provider's call method and the preferences. Each run must append
 * only the rows newer than the previous run, counting rows from the last exported millisecond as
 * new.
 */
package codes.swistak.batterymonitor.logs

import android.app.AlarmManager
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Looper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class AutoLogExportProviderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))

    /**
     * Returns the scheduled alarm whose PendingIntent targets AutoLogExportReceiver, or null when
     * none is armed.
     */
    private fun exportAlarm(): ShadowAlarmManager.ScheduledAlarm? = alarms.scheduledAlarms.firstOrNull {
        shadowOf(it.operation).savedIntent.component == ComponentName(context, AutoLogExportReceiver::class.java)
    }

    /** Fires the export alarm as the system does and waits until the receiver has armed the next one. */
    private fun fireExportAlarm() {
        alarms.fireAlarm(exportAlarm() ?: throw AssertionError("no export alarm"))
        shadowOf(Looper.getMainLooper()).idle()
        // The loop sleeps while no export alarm is scheduled, for at most 500 × 20 ms = 10 s. The
        // assertion below then fails if none was re-armed.
        repeat(500) { if (exportAlarm() == null) Thread.sleep(20) }
        assertNotNull(exportAlarm())
    }

    @Test
    fun scheduledRunsAppendOnlyNewRowsAndMoveTheWatermark() {
        val document = File(context.cacheDir, "auto.csv").apply { createNewFile() }
        val preferences = context.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        LogDatabase(context).use { database ->
            database.addLogs(sequenceOf(LogRecord(12, 50, now - 2_000L, 250, 4_000), LogRecord(2, 51, now - 1_000L, 251, 4_010)))
        }
        // choosing the document in settings stores it and reschedules the export
        preferences.edit().putString("auto_log_export_directory", Uri.fromFile(document).toString()).commit()
        AutoLogExportProvider.schedule(context, "reschedule")
        // Scheduling stores the next run time, which must lie after the seeded rows.
        assertTrue(preferences.getLong("next_auto_log_export_time", 0L) > now)

        fireExportAlarm()
        val watermarks = context.contentResolver.call(AutoLogExportProvider.uri(context), "watermarks", null, null)!!
        // After the first run the watermark is the newest exported time, now − 1_000.
        assertEquals(now - 1_000L, watermarks.getLong("last_auto_log_export_time"))
        // a row of the same millisecond as the last exported one is new too
        LogDatabase(context).use { it.addLogs(sequenceOf(LogRecord(0, 52, now - 500L, 252, 4_020), LogRecord(2, 49, now - 1_000L, 249, 4_000))) }
        fireExportAlarm()

        // The marker and header are written once. The first run's two rows follow, then the second
        // run's rows in time order, with 49 at now − 1_000 before 52 at now − 500. The trailing
        // commas are the empty current and remaining charge columns.
        assertEquals(
            listOf(LogExport.CSV_MARKER + LogExport.CSV_HEADER, "12,50,${now - 2_000L},250,4000,,", "2,51,${now - 1_000L},251,4010,,", "2,49,${now - 1_000L},249,4000,,", "0,52,${now - 500L},252,4020,,"),
            document.readLines(),
        )
        assertEquals(now - 500L, preferences.getLong("last_auto_log_export_time", 0L))
    }
}
