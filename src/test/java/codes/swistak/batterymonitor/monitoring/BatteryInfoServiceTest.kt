/*
 * Runs BatteryInfoService under Robolectric, fed by sticky battery-changed broadcasts. The tests
 * check the rows it writes to LogDatabase, its foreground notification, the state in
 * monitoringRepository, and the alarms and wake locks it uses. Work is split between the main
 * looper and the monitoringPersistence executor, so settle alternates between the two before any
 * assertion reads the database or the notification. The tests cover start at boot, start and stop
 * from the current section, periodic sampling in each background mode, settings reloads, and a
 * single write with retry disabled.
 */
package codes.swistak.batterymonitor.monitoring

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.os.ResultReceiver
import android.os.SystemClock
import codes.swistak.batterymonitor.batteryChanged
import codes.swistak.batterymonitor.forgetViewModelFactory
import codes.swistak.batterymonitor.launcher.ComposeRobolectric
import codes.swistak.batterymonitor.launcher.click
import codes.swistak.batterymonitor.launcher.settle as settleScreen
import codes.swistak.batterymonitor.launcher.texts
import codes.swistak.batterymonitor.logs.BatteryHistorySampler
import codes.swistak.batterymonitor.logs.HistoryQuery
import codes.swistak.batterymonitor.logs.LogDatabase
import codes.swistak.batterymonitor.logs.LogRecord
import codes.swistak.batterymonitor.logs.LogResult
import codes.swistak.batterymonitor.monitoring.presentation.MonitoringAvailability
import codes.swistak.batterymonitor.openSection
import codes.swistak.batterymonitor.skipStartupDialogs
import codes.swistak.batterymonitor.waitUntil
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class BatteryInfoServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * A fixed temperature of 312 and voltage of 3876 show up as "31.2" and "3.876" in the
     * notification.
     */
    private fun battery(level: Int, plugged: Int, status: Int) = batteryChanged(level, status, plugged, temperature = 312, voltage = 3876)

    /**
     * Each pass idles the looper, or the Compose screen when asked, then blocks on a no-op
     * submitted to the persistence executor. It makes three passes because work on one side can
     * queue more on the other.
     */
    private fun settle(screen: Boolean = false) {
        repeat(3) {
            if (screen) settleScreen(300) else shadowOf(Looper.getMainLooper()).idle()
            BatteryInfoService.monitoringPersistence.submit {}.get()
        }
    }

    /** The charge of each row, null for a boot row. */
    private fun levels(where: String = "status >= 0"): List<Int?> = rows(where).map { it.charge }

    /**
     * Opens and closes its own connection on each call, and orders by _id, which is insert order.
     */
    private fun rows(where: String = "status >= 0"): List<LogRecord> = LogDatabase(context).run {
        try {
            readHistory(HistoryQuery("SELECT _id, status, charge, time, temperature, voltage, current, remaining_charge_uah FROM logs WHERE $where ORDER BY _id", emptyArray())) { rows ->
                rows.map { it.record }.toList()
            }
        } finally {
            close()
        }
    }

    /**
     * Null when no notification with the service's id is posted.
     */
    private fun title(): String? = shadowOf(context.getSystemService(NotificationManager::class.java))
        .getNotification(BatteryInfoService.NOTIFICATION_ID)?.let { shadowOf(it).contentTitle?.toString() }

    @Test
    fun bootStartsMonitoringThatNotifiesAndLogs() {
        // The broadcast is sticky, so the service finds the battery state when it starts.
        context.sendStickyBroadcast(battery(42, 0, BatteryManager.BATTERY_STATUS_DISCHARGING))
        MonitoringDesiredState.write(context, true)

        // The desired state is written first, then the boot receiver is targeted explicitly.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(ComponentName(context, BootCompletedReceiver::class.java)))
        shadowOf(Looper.getMainLooper()).idle()
        // The receiver's start request is only recorded; the test creates the service itself from
        // that intent.
        val start = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(BatteryInfoService::class.java.name, start.component?.className)
        // Boot also arms the background watchdog's check alarm.
        assertTrue(shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.any {
            shadowOf(it.operation).savedIntent.action == BackgroundServiceWatchdog.ACTION_CHECK
        })

        val controller = Robolectric.buildService(BatteryInfoService::class.java, start).create().startCommand(0, 1)
        settle()
        assertEquals(BatteryInfoService.NOTIFICATION_ID, shadowOf(controller.get()).lastForegroundNotificationId)
        // The boot row, then the first observation.
        assertEquals(listOf(null, 42), levels("1"))
        var answer: Int? = null
        // The service answers through the ResultReceiver, which runs once the main looper is
        // idled.
        BatteryInfoService.requestDiagnosticsCheck(context, object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) { answer = resultCode }
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, answer)
        // A discharging reading gives the predictor a direction of −1.
        assertEquals(-1, BatteryInfoService.predictorRecentState?.chargingStatus?.let { BatteryPredictor.direction(it) })
        val manager = context.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(manager).getNotification(BatteryInfoService.NOTIFICATION_ID)
        assertNotNull(notification)
        val texts = listOf(shadowOf(notification).contentTitle, shadowOf(notification).contentText).joinToString(" ")
        // The default lines: the time remaining, then the vital signs (health, temperature, voltage).
        assertTrue(texts, texts.contains("31.2") && texts.contains("3.876"))
        val published = BatteryInfoService.monitoringRepository.state.value
        assertEquals(MonitoringAvailability.LIVE, published.availability)
        assertEquals(3876, published.snapshot?.voltageMillivolts)
        // Destroying the service marks the published state STALE and clears predictorRecentState.
        controller.destroy()
        settle()
        assertEquals(MonitoringAvailability.STALE, BatteryInfoService.monitoringRepository.state.value.availability)
        assertNull(BatteryInfoService.predictorRecentState)
    }

    /** From the current section's action, as a user starts and stops the monitor; battery changes reach the history section. */
    @Test
    @Config(qualifiers = "w411dp-h2400dp")
    fun theCurrentSectionsActionStartsTheMonitorAndStopsItWithItsNotification() {
        // All of this runs before the section opens, so the screen starts with the monitor stopped
        // on a charging battery at 64%.
        forgetViewModelFactory()
        skipStartupDialogs()
        context.sendStickyBroadcast(battery(64, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING))
        MonitoringDesiredState.write(context, false)
        ComposeRobolectric.install()
        val activityController = openSection("current")
        var controller: ServiceController<BatteryInfoService>? = null
        try {
            val activity = activityController.get()
            // With the monitor off, opening the section starts no service.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
            // runCatching covers texts() being read before the composition is ready.
            waitUntil("the stopped monitor") { runCatching { "Start monitor" in activity.texts() }.getOrDefault(false) }
            activity.click("Start monitor")
            val start = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
            assertEquals(BatteryInfoService::class.java.name, start?.component?.className)
            // The service is created from the intent the click recorded, as the system would.
            controller = Robolectric.buildService(BatteryInfoService::class.java, start).create().startCommand(0, 1)
            settle(screen = true)
            val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
            val notification = shadowOf(manager.getNotification(BatteryInfoService.NOTIFICATION_ID))
            val texts = "${notification.contentTitle} ${notification.contentText}"
            assertTrue(texts, texts.contains("31.2") && texts.contains("3.876"))

            // A battery change adds a row, and the history section lists both.
            context.sendStickyBroadcast(battery(65, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING))
            settle(screen = true)
            // Both charges are logged in order, one row per broadcast.
            assertEquals(listOf<Int?>(64, 65), levels())

            waitUntil("the running monitor") { "Stop monitor" in activity.texts() }
            activity.click("Stop monitor")
            settle(screen = true)
            assertEquals(BatteryInfoService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService?.component?.className)
            // Stopping goes through the service's own stopSelf, and the notification is removed
            // with it.
            assertTrue(shadowOf(controller.get()).isStoppedBySelf)
            assertNull(manager.getNotification(BatteryInfoService.NOTIFICATION_ID))

            activity.click("History")
            waitUntil("the history rows") { activity.texts().containsAll(listOf("Last 24 hours", "64%", "65%")) }
        } finally {
            // Cleanup runs even when an assertion fails, so neither the screen nor the service
            // carries into the next test.
            ComposeRobolectric.uninstall(activityController)
            controller?.destroy()
            settle()
        }
    }

    @Test
    fun anUnchangedBatteryIsSampledAfterTheStableWindowInTheChosenBackgroundMode() {
        val preferences = context.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)
        val power = shadowOf(context.getSystemService(PowerManager::class.java))
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        fun sampleAlarms() = alarms.scheduledAlarms.filter { it.onAlarmListener != null }
        // keep_cpu_awake is chosen, but the check below shows it stays unused without the battery
        // optimization exemption.
        preferences.edit().putString("history_sampling_mode", "keep_cpu_awake").commit()
        context.sendStickyBroadcast(battery(42, 0, BatteryManager.BATTERY_STATUS_DISCHARGING))
        MonitoringDesiredState.write(context, true)
        val controller = Robolectric.buildService(BatteryInfoService::class.java).create().startCommand(0, 1)
        settle()
        // While battery optimization applies, no background mode is used.
        assertNull(ShadowPowerManager.getLatestWakeLock())

        // The same state again within two minutes adds no row.
        context.sendStickyBroadcast(battery(42, 0, BatteryManager.BATTERY_STATUS_DISCHARGING))
        settle()
        // An identical reading within two minutes adds no row.
        assertEquals(1, rows().size)
        // Two minutes on, the last broadcast is sampled again as a repeated row (age 2).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        settle()
        // Index 2 of the decoded status is the age: 0 for the first row, 2 for the repeat.
        assertEquals(listOf(0, 2), rows().map { LogDatabase.decodeStatus(it.status)[2] })

        // Once the exemption is granted and settings are reloaded, the keep_cpu_awake mode holds a
        // continuous wake lock.
        power.setIgnoringBatteryOptimizations(context.packageName, true)
        BatteryInfoService.reloadSettings(context)
        settle()
        val continuous = ShadowPowerManager.getLatestWakeLock()
        assertTrue(continuous.isHeld)

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Switching to exact_alarm releases that lock and arms a single listener alarm. No sample
        // is taken at switch time, so the row count stays 2.
        preferences.edit().putString("history_sampling_mode", "exact_alarm").commit()
        BatteryInfoService.reloadSettings(context)
        settle()
        assertFalse(continuous.isHeld)
        val armed = sampleAlarms().single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, armed.type)
        assertEquals(rows().size, 2)
        // The alarm fires when due (with the regular timer; the persistence thread is held until both
        // ran): the sample is taken under a short wake lock, released once handled, and re-armed.
        val gate = CountDownLatch(1)
        BatteryInfoService.monitoringPersistence.execute { gate.await() }
        // The clock is moved exactly to the trigger time before the alarm fires.
        ShadowSystemClock.advanceBy(Duration.ofMillis(armed.triggerAtTime - SystemClock.elapsedRealtime()))
        alarms.fireAlarm(armed)
        shadowOf(Looper.getMainLooper()).idle()
        gate.countDown()
        settle()
        assertEquals(3, rows().size)
        val sampleLock = ShadowPowerManager.getLatestWakeLock()
        assertEquals("BatteryMonitor:HistorySample", shadowOf(sampleLock).tag)
        assertFalse(sampleLock.isHeld)
        // The next alarm is 120_000 ms (two minutes) after the previous trigger time, not after
        // the moment the sample was handled.
        assertEquals(armed.triggerAtTime + 120_000L, sampleAlarms().single().triggerAtTime)
        controller.destroy()
        settle()
        // Destroying the service cancels the sampling alarm.
        assertTrue(sampleAlarms().isEmpty())
    }

    @Test
    fun settingsReachTheRunningServiceNotificationAndHistoryRetention() {
        // A boot row 48 h old, past the 24 h max_log_age set below.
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
        // The default title before the predictor has an estimate.
        assertEquals("No estimate yet", title())

        // Changing top_line takes effect only after reloadSettings, and then the title starts with
        // the charge.
        preferences.edit().putString("top_line", "status").commit()
        BatteryInfoService.reloadSettings(context)
        settle()
        assertTrue(title().orEmpty(), title().orEmpty().startsWith("42% ·"))
        controller.destroy()
        settle()
    }

    @Test
    fun anObservationThatMayNotBeRetriedIsStillWritten() {
        val result = LogDatabase(context).run {
            try {
                // allowFailureRetry = false means this single write gets no retry. The assertion
                // checks it still reports Inserted and the row is readable.
                logObservation(LogRecord(2, 42, System.currentTimeMillis(), 312, 3876), 1_000L, BatteryHistorySampler(null), allowFailureRetry = false, fullHistory = false)
            } finally {
                close()
            }
        }
        assertEquals(LogResult.Inserted, result)
        assertEquals(listOf<Int?>(42), levels())
    }
}
