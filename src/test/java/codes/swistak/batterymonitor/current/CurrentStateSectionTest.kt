/*
 * Runs the current-state section against the real BatteryInfoService on a simulated device.
 * device() sets the sticky battery broadcast and BatteryManager's current and charge counter.
 * startSection opens the section, builds the monitor from the start the activity requested, and
 * waits until the monitor's snapshot shows the expected level. The tests check live values, the
 * prediction, the 24 h chart, settings applied at once, the sheets and the start and stop buttons.
 * They also cover the section reading the current itself with no monitor, and missing readings
 * shown as unavailable instead of zeros. tearDown destroys the service and then waits on
 * monitoringPersistence.
 */
package codes.swistak.batterymonitor.current

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import codes.swistak.batterymonitor.alarms.AlarmDatabase
import codes.swistak.batterymonitor.app.BatteryInfoActivity
import codes.swistak.batterymonitor.batteryChanged
import codes.swistak.batterymonitor.launcher.ComposeRobolectric
import codes.swistak.batterymonitor.launcher.allTexts
import codes.swistak.batterymonitor.launcher.click
import codes.swistak.batterymonitor.launcher.clickAnywhere
import codes.swistak.batterymonitor.launcher.texts
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.monitoring.BatteryInfoService
import codes.swistak.batterymonitor.monitoring.MonitoringDesiredState
import codes.swistak.batterymonitor.monitoring.PredictorStoredState
import codes.swistak.batterymonitor.monitoring.notifications.AlarmNotifications
import codes.swistak.batterymonitor.monitoring.presentation.CurrentDemand
import codes.swistak.batterymonitor.openSection
import codes.swistak.batterymonitor.skipStartupDialogs
import codes.swistak.batterymonitor.ui.current.CurrentStateViewModel
import codes.swistak.batterymonitor.ui.navigation.SectionOwner
import codes.swistak.batterymonitor.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

// Tall enough for the whole list to be composed on screen.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class CurrentStateSectionTest {
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<BatteryInfoActivity>? = null
    private var service: ServiceController<BatteryInfoService>? = null

    @Before
    fun setUp() {
        skipStartupDialogs()
        ComposeRobolectric.install()
    }

    @After
    fun tearDown() {
        ComposeRobolectric.uninstall(controller)
        service?.destroy()
        BatteryInfoService.monitoringPersistence.submit {}.get()
    }

    /** The device as the monitor sees it: the sticky battery broadcast and BatteryManager's properties. */
    private fun device(battery: Intent, currentMicroAmps: Long, chargeMicroampHours: Long) {
        // Sticky, so the monitor's receiver gets the latest intent as soon as it registers.
        context.sendStickyBroadcast(battery)
        shadowOf(context.getSystemService(BatteryManager::class.java)).apply {
            setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, currentMicroAmps)
            setLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, chargeMicroampHours)
        }
    }

    /** Opens the app on the current section, and creates the monitor it starts as Android would. */
    private fun startSection(level: Int): BatteryInfoActivity {
        controller = openSection("current")
        val start = shadowOf(context as Application).nextStartedService
        assertEquals(BatteryInfoService::class.java.name, start?.component?.className)
        service = Robolectric.buildService(BatteryInfoService::class.java, start).create().startCommand(0, 1)
        waitUntil("the monitor's snapshot") {
            // The section only reflects the device once the monitor has published this level.
            BatteryInfoService.monitoringRepository.state.value.snapshot?.levelPercent == level
        }
        return controller!!.get()
    }

    @Test
    fun showsTheBatteryItsPredictionAndChartAndStopsTheMonitor() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("charging_target_mode", "custom").putInt("custom_charging_target", 80).commit()
        // 1.5 min per percentage point while charging, learned before.
        PredictorStoredState(chargingMsPerPoint = 90_000.0, chargingPoints = 20).save(context)
        val battery = batteryChanged(57, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC)
        device(
            battery,
            currentMicroAmps = 1_250_000,
            chargeMicroampHours = 3_000_000,
        )
        val activity = startSection(57)
        waitUntil("the live current and the chart") {
            // 1_250_000 µA is 1,250 mA, shown with a sign and a no-break space before the unit.
            activity.texts().let { "+1,250\u00A0mA" in it && "Battery level, last 24 hours" in it }
        }
        val texts = activity.texts()
        // 3_000_000 µAh is 3,000 mAh. Power is 4.123 V × 1.25 A = 5.15375, shown as 5.15 W.
        listOf("57%", "Charging · AC", "3,000 mAh remaining", "31.5\u00A0°C", "4.123\u00A0V", "5.15\u00A0W", "Good")
            .forEach { assertTrue("$it in $texts", it in texts) }
        // (80 - 57) points at 1.5 min each: about 34 minutes to the charging target.
        assertTrue(texts.toString(), texts.any { it.startsWith("≈") && "34" in it && it.endsWith("until 80%") })
        // The 80 % target is below the end, so the full range is offered.
        assertTrue(texts.toString(), "Show time to 100%" in texts)
        // The section asks the monitor for live current at the refresh interval.
        assertEquals(CurrentDemand(2_000L, false), activity.persistent.currentDemand)

        // A new level is logged, and the 24 h chart is rebuilt from the log database.
        context.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 58))
        val chart = ViewModelProvider(activity)[CurrentStateViewModel::class.java]
        waitUntil("the logged level in the chart") {
            // Gaps are dropped and repeats merged, so the logged levels read exactly 57 then 58.
            chart.trend?.series?.get(HistoryMetric.LEVEL)?.points?.mapNotNull { it.value }?.distinct() == listOf(57.0, 58.0)
        }

        // The chosen unit and current multiplier apply at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("temperature_unit", "fahrenheit").putString("battery_current_multiplier", "-1").commit()
        // 31.5 °C × 9/5 + 32 = 88.7 °F, and the -1 multiplier flips the current's sign.
        waitUntil("the changed settings") { activity.texts().containsAll(listOf("88.7\u00A0°F", "-1,250\u00A0mA")) }

        activity.click("Temperature")
        waitUntil("the temperature sheet") {
            // The sheet opens in its own window, so every window is searched.
            allTexts().flatten().contains("Source: ACTION_BATTERY_CHANGED / temperature")
        }

        activity.click("Stop monitor")
        waitUntil("the stopped monitor") { "Monitoring is off" in activity.texts() }
        // Stop also turns off the stored wish for monitoring, and Start turns it back on.
        assertFalse(MonitoringDesiredState.read(context))
        activity.click("Start monitor")
        waitUntil("the restarted monitor") { "Stop monitor" in activity.texts() }
        assertTrue(MonitoringDesiredState.read(context))
    }

    @Test
    fun withPrivilegedAccessAndNoMonitorTheSectionReadsTheCurrentItself() {
        // Read once an hour: only Refresh reads again sooner.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("use_privileged_access", true)
            .putString("battery_current_refresh_interval", "3600").commit()
        // With monitoring unwanted, no service starts and the section must read the current
        // itself.
        MonitoringDesiredState.write(context, false)
        val manager = shadowOf(context.getSystemService(BatteryManager::class.java))
        manager.setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 640_000)
        controller = openSection("current")
        val activity = controller!!.get()
        waitUntil("the section's own reading") { "+640\u00A0mA" in activity.texts() }
        assertTrue("Monitoring is off" in activity.texts())
        manager.setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 700_000)
        activity.click("Refresh")
        waitUntil("the refreshed reading") { "+700\u00A0mA" in activity.texts() }
    }

    @Test
    fun missingReadingsShowWhyInsteadOfZeros() {
        AlarmDatabase(context).run {
            // Stored as "50", a 5.0 °C drop alarm. A missing temperature read as 0 °C would fire
            // it.
            addAlarm(true, "temp_drops", "50")
            close()
        }
        device(
            batteryChanged(23, temperature = null, voltage = null),
            // What BatteryManager answers for a property the device does not have.
            currentMicroAmps = Long.MIN_VALUE,
            chargeMicroampHours = Long.MIN_VALUE,
        )
        val activity = startSection(23)
        waitUntil("the readings") { "23%" in activity.texts() }
        val texts = activity.texts()
        listOf(
            "Temperature: This device does not report the battery temperature.",
            "Voltage: This device does not report the battery voltage.",
            "Battery current: This device does not report the battery current.",
        ).forEach { assertTrue("$it in $texts", it in texts) }
        // Temperature, voltage and current show as "Unavailable", and nothing shows 0 or a
        // remaining charge.
        assertEquals(texts.toString(), 3, texts.count { it == "Unavailable" })
        assertFalse(texts.toString(), texts.any { it.startsWith("0") || "mAh remaining" in it })
        // Nor does the monitor take the missing temperature for 0 °C: no 5 °C alarm, none in its notification.
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        assertFalse(notifications.activeNotifications.any(AlarmNotifications::isAlarm))
        val status = notifications.getNotification(BatteryInfoService.NOTIFICATION_ID).extras
        // Neither the status notification's text nor its big text may show any temperature.
        assertFalse(status.toString(), listOf("android.text", "android.bigText").any { "°" in status.getCharSequence(it).toString() })

        // A missing value's sheet leads to the monitor operations.
        activity.click("Temperature")
        clickAnywhere("Open monitor", 300)
        // "Open monitor" moves to DIAGNOSTICS with the "monitor" detail.
        assertEquals(SectionOwner.DIAGNOSTICS to "monitor", activity.selected to activity.detail)
    }
}
