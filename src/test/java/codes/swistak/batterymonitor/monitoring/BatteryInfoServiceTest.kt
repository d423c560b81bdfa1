package codes.swistak.batterymonitor.monitoring

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Bundle
import android.os.Looper
import android.os.ResultReceiver
import codes.swistak.batterymonitor.logs.HistoryQuery
import codes.swistak.batterymonitor.logs.LogDatabase
import codes.swistak.batterymonitor.monitoring.presentation.MonitoringAvailability
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryInfoServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun battery(level: Int, plugged: Int, status: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_STATUS, status)
        .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
        .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
        .putExtra(BatteryManager.EXTRA_VOLTAGE, 3876)

    private fun settle() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            BatteryInfoService.monitoringPersistence.submit {}.get()
        }
    }

    /** The charge of each row, null for a boot row. */
    private fun levels(where: String = "status >= 0"): List<Int?> = LogDatabase(context).run {
        try {
            readHistory(HistoryQuery("SELECT _id, status, charge, time, temperature, voltage, current, remaining_charge_uah FROM logs WHERE $where ORDER BY _id", emptyArray())) { rows ->
                rows.map { it.record.charge }.toList()
            }
        } finally {
            close()
        }
    }

    private fun title(): String? = shadowOf(context.getSystemService(NotificationManager::class.java))
        .getNotification(BatteryInfoService.NOTIFICATION_ID)?.let { shadowOf(it).contentTitle?.toString() }

    @Test
    fun bootStartsMonitoringThatNotifiesLogsAndStopsWhenTurnedOff() {
        context.sendStickyBroadcast(battery(42, 0, BatteryManager.BATTERY_STATUS_DISCHARGING))
        MonitoringDesiredState.write(context, true)

        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(ComponentName(context, BootCompletedReceiver::class.java)))
        shadowOf(Looper.getMainLooper()).idle()
        val start = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(BatteryInfoService::class.java.name, start.component?.className)
        assertTrue(shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.any {
            shadowOf(it.operation).savedIntent.action == BackgroundServiceWatchdog.ACTION_CHECK
        })

        val controller = Robolectric.buildService(BatteryInfoService::class.java, start).create().startCommand(0, 1)
        settle()
        assertEquals(BatteryInfoService.NOTIFICATION_ID, shadowOf(controller.get()).lastForegroundNotificationId)
        // The boot row, then the first observation.
        assertEquals(listOf(null, 42), levels("1"))
        var answer: Int? = null
        BatteryInfoService.requestDiagnosticsCheck(context, object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) { answer = resultCode }
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, answer)
        assertEquals(-1, BatteryInfoService.predictorRecentState?.chargingStatus?.let { BatteryPredictor.direction(it) })
        val manager = context.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(manager).getNotification(BatteryInfoService.NOTIFICATION_ID)
        assertNotNull(notification)
        val texts = listOf(shadowOf(notification).contentTitle, shadowOf(notification).contentText).joinToString(" ")
        // The default lines: the time remaining, then the vital signs (health, temperature, voltage).
        assertTrue(texts, texts.contains("31.2") && texts.contains("3.876"))
        assertEquals(listOf<Int?>(42), levels())
        val published = BatteryInfoService.monitoringRepository.state.value
        assertEquals(MonitoringAvailability.LIVE, published.availability)
        assertEquals(3876, published.snapshot?.voltageMillivolts)

        // A battery change adds a row.
        context.sendStickyBroadcast(battery(41, 0, BatteryManager.BATTERY_STATUS_DISCHARGING))
        settle()
        assertEquals(listOf<Int?>(42, 41), levels())

        // Turning monitoring off stops the service and removes its notification.
        BatteryInfoService.setMonitoringEnabled(context, false)
        settle()
        assertEquals(BatteryInfoService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService?.component?.className)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertNull(shadowOf(manager).getNotification(BatteryInfoService.NOTIFICATION_ID))
        controller.destroy()
        settle()
        assertEquals(MonitoringAvailability.STALE, BatteryInfoService.monitoringRepository.state.value.availability)
        assertNull(BatteryInfoService.predictorRecentState)
    }

    @Test
    fun settingsReachTheRunningServiceNotificationAndHistoryRetention() {
        val old = System.currentTimeMillis() - 48 * 3_600_000L
        LogDatabase(context).run { try { logBoot(old) } finally { close() } }
        val preferences = context.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)
        preferences.edit().putString("max_log_age", "24").commit()
        context.sendStickyBroadcast(battery(42, 0, BatteryManager.BATTERY_STATUS_DISCHARGING))
        MonitoringDesiredState.write(context, true)
        val controller = Robolectric.buildService(BatteryInfoService::class.java).create().startCommand(0, 1)
        settle()
        // The first row written drops the boot row older than max_log_age.
        assertEquals(listOf<Int?>(42), levels("1"))
        assertEquals("No estimate yet", title())

        preferences.edit().putString("top_line", "status").commit()
        BatteryInfoService.reloadSettings(context)
        settle()
        assertTrue(title().orEmpty(), title().orEmpty().startsWith("42% ·"))
        controller.destroy()
        settle()
    }
}
