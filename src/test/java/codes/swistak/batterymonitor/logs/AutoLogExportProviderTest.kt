package codes.swistak.batterymonitor.logs

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AutoLogExportProviderTest {
    @Test
    fun scheduledRunsAppendOnlyNewRowsAndMoveTheWatermark() {
        val context: Context = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(AutoLogExportProvider::class.java, "${context.packageName}.log-export")
        val document = File(context.cacheDir, "auto.csv").apply { createNewFile() }
        val preferences = context.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)
        preferences.edit()
            .putString("auto_log_export_directory", Uri.fromFile(document).toString())
            .putString("auto_log_export_format", "csv")
            .putString("auto_log_export_mode", "append")
            .commit()
        val now = System.currentTimeMillis()
        LogDatabase(context).use { database ->
            database.addLogs(sequenceOf(LogRecord(12, 50, now - 2_000L, 250, 4_000), LogRecord(2, 51, now - 1_000L, 251, 4_010)))
        }

        AutoLogExportProvider.export(context, createWhenEmpty = false)
        val watermarks = context.contentResolver.call(AutoLogExportProvider.uri(context), "watermarks", null, null)!!
        assertEquals(now - 1_000L, watermarks.getLong("last_auto_log_export_time"))
        LogDatabase(context).use { it.addLogs(sequenceOf(LogRecord(0, 52, now - 500L, 252, 4_020))) }
        AutoLogExportProvider.export(context, createWhenEmpty = false)

        assertEquals(
            listOf(LogExport.CSV_MARKER + LogExport.CSV_HEADER, "12,50,${now - 2_000L},250,4000,,", "2,51,${now - 1_000L},251,4010,,", "0,52,${now - 500L},252,4020,,"),
            document.readLines(),
        )

        AutoLogExportScheduler.ensureScheduled(context)
        assertTrue(preferences.getLong("next_auto_log_export_time", 0L) > now)
        assertNotNull(shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
    }
}
