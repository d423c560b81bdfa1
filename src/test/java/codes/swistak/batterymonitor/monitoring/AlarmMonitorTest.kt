/*
 * Exercises AlarmMonitor in two ways. triggerValue decides for each alarm type whether a reading
 * is on the alarming side of its threshold and returns the value crossed, or null.
 * AlarmRecoveryState.shouldDismiss decides when a raised alarm goes away. The second test stores a
 * repeating charge_drops alarm and its channel settings. It then feeds readings through check and
 * inspects the posted notifications with the shadow NotificationManager.
 */
package codes.swistak.batterymonitor.monitoring

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import codes.swistak.batterymonitor.alarms.AlarmDatabase
import codes.swistak.batterymonitor.alarms.AlarmPlayback
import codes.swistak.batterymonitor.alarms.AlarmSoundSettings
import codes.swistak.batterymonitor.monitoring.notifications.AlarmNotifications
import codes.swistak.batterymonitor.monitoring.notifications.NotificationChannels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmMonitorTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * The temperature gets a source in the map, so the default 300 counts as a reported value,
     * unlike the map-less reading checked below.
     */
    private fun info(percent: Int, plugged: Int = 0, status: Int = 0, temperature: Int = 300, health: Int = 2) =
        BatteryInfo(percent, status, health, plugged, temperature, 3900, mapOf("temperature" to "ACTION_BATTERY_CHANGED / temperature"), emptyMap())

    /**
     * By default the charging target is 80 and the discharging target is 10.
     */
    private fun update(info: BatteryInfo, chargingTarget: Int? = 80, dischargingTarget: Int = 10) =
        TargetAlarmUpdate(info.percent, info.plugged, chargingTarget, dischargingTarget, null)

    @Test
    fun conditionsTriggerOnTheirSideOfTheThresholdAndRecoveryFollowsThePlug() {
        val monitor = AlarmMonitor(context)
        fun trigger(type: String, threshold: Int?, info: BatteryInfo) = monitor.triggerValue(type, threshold, info, update(info))
        // The threshold is inclusive: 20 triggers at 20, and 21 does not.
        assertEquals(20, trigger("charge_drops", 20, info(20)))
        assertNull(trigger("charge_drops", 20, info(21)))
        // A drop below the threshold is not reported while the reading is plugged.
        assertNull(trigger("charge_drops", 20, info(15, plugged = 1, status = 2)))
        assertEquals(80, trigger("charge_rises", 80, info(80, plugged = 1, status = 2)))
        // charging_limit_met takes its threshold from the update's charging target, so 81 reports
        // 80.
        assertEquals(80, trigger("charging_limit_met", null, info(81, plugged = 1, status = 2)))
        // With no charging target this alarm type never triggers.
        assertNull(monitor.triggerValue("charging_limit_met", null, info(81, 1, 2), update(info(81, 1, 2), chargingTarget = null)))
        assertEquals(10, trigger("discharging_limit_met", null, info(9)))
        // 455 is at or above the 450 threshold, so it triggers.
        assertEquals(450, trigger("temp_rises", 450, info(50, temperature = 455)))
        // A battery that reports no temperature (0, with no source) crosses no temperature threshold.
        assertNull(trigger("temp_drops", 50, BatteryInfo(50, 0, 2, 0, 0, 3900, emptyMap(), emptyMap())))
        assertEquals(3, trigger("health_failure", null, info(50, health = 3)))
        assertNull(trigger("fully_charged", null, info(100, status = 5)))

        // The same plugged reading at 79 is dismissed or kept depending only on shouldDismiss's
        // last argument.
        val plugged = AlarmRecoveryState(info(79, plugged = 1, status = 2), 80, 10, false)
        assertTrue(plugged.shouldDismiss("charge_rises", 80, true))
        assertFalse(plugged.shouldDismiss("charge_rises", 80, false))
        assertTrue(AlarmRecoveryState(info(90), 80, 10, false).shouldDismiss("fully_charged", null, false))
        // These two differ only in the constructor's fourth argument, which alone decides the
        // dismissal of charge_drops at 25.
        assertFalse(AlarmRecoveryState(info(25), 80, 10, false).shouldDismiss("charge_drops", 20, true))
        assertTrue(AlarmRecoveryState(info(25), 80, 10, true).shouldDismiss("charge_drops", 20, true))
    }

    @Test
    fun aCrossingPostsOneRepeatingAlarmWhoseStopActionCancelsIt() {
        val database = AlarmDatabase(context)
        database.addAlarm(true, "charge_drops", "20")
        NotificationChannels.saveAlarmSettings(
            context, database, "charge_drops", null, null,
            AlarmSoundSettings(playback = AlarmPlayback.REPEAT), allowChannelChange = true, replaceChannel = false,
        )
        database.close()
        NotificationChannels.ensureChannelsCreated(context)
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        val monitor = AlarmMonitor(context)
        // Keeps only the notifications AlarmNotifications recognizes as alarms.
        fun alarms() = manager.activeNotifications.filter(AlarmNotifications::isAlarm)
        fun check(percent: Int) = info(percent).let {
            monitor.check(it, update(it), NotificationChannels.readAlarmSnapshot(context), true)
        }

        // 25 is above the threshold of 20, so nothing is posted.
        check(25)
        assertEquals(0, alarms().size)
        check(19)
        val event = alarms().single().notification.extras.getString("alarm_event")
        check(18)
        // Not posted again while the level stays below the threshold.
        val alarm = alarms().single()
        assertEquals(event, alarm.notification.extras.getString("alarm_event"))
        assertTrue(alarm.tag.startsWith("alarm:charge_drops:"))
        assertTrue(AlarmNotifications.isRepeating(alarm.notification))

        // The single action is the stop. Sending its intent and idling the looper runs its
        // handler.
        alarm.notification.actions.single().actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, alarms().size)

        // Still below the threshold: no new alarm until the level has risen above it again.
        check(17)
        assertEquals(0, alarms().size)
        check(30)
        // After rising to 30, the level is back at the inclusive threshold of 20, so one alarm is
        // posted again.
        check(20)
        assertEquals(1, alarms().size)
    }
}
