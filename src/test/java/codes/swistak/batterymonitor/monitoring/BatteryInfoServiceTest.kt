package codes.swistak.batterymonitor.monitoring

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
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

    private fun levels(): List<Int?> = LogDatabase(context).run {
        try {
            readHistory(HistoryQuery("SELECT _id, status, charge, time, temperature, voltage, current, remaining_charge_uah FROM logs WHERE status >= 0 ORDER BY _id", emptyArray())) { rows ->
                rows.map { it.record.charge }.toList()
            }
        } finally {
            close()
        }
    }

    @Test
    fun bootStartsMonitoringThatNotifiesLogsAndStopsWhenTurnedOff() {
        context.sendStickyBroadcast(battery(42, 0, BatteryManager.BATTERY_STATUS_DISCHARGING))
        MonitoringDesiredState.write(context, true)

        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(ComponentName(context, BootCompletedReceiver::class.java)))
        shadowOf(Looper.getMainLooper()).idle()
        val start = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(BatteryInfoService::class.java.name, start.component?.className)

        val controller = Robolectric.buildService(BatteryInfoService::class.java, start).create().startCommand(0, 1)
        settle()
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
        assertEquals(MonitoringAvailability.STALE, BatteryInfoService.monitoringRepository.state.value.availability)
    }
}
