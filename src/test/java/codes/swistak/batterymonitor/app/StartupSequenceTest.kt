package codes.swistak.batterymonitor.app

import androidx.preference.PreferenceManager
import codes.swistak.batterymonitor.launcher.ComposeRobolectric
import codes.swistak.batterymonitor.launcher.allTexts
import codes.swistak.batterymonitor.launcher.clickAnywhere
import codes.swistak.batterymonitor.launcher.launchSettled
import codes.swistak.batterymonitor.monitoring.BatteryInfoService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class StartupSequenceTest {
    private var controller: ActivityController<BatteryInfoActivity>? = null
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun install() = ComposeRobolectric.install()

    @After
    fun tearDown() = ComposeRobolectric.uninstall(controller)

    /** The texts of the startup dialogs shown (the windows above the activity, tooltips aside). */
    private fun dialogs() = allTexts().drop(1).filter { it != listOf("Open menu") }

    private fun top() = dialogs().last()

    @Test
    fun aFirstRunStartsMonitoringAndStepsThroughTheStartupDialogs() {
        controller = launchSettled(BatteryInfoActivity::class.java, 300)
        // autostart "auto" (the default): opening the app wants monitoring and starts the monitor
        assertEquals(BatteryInfoService::class.java.name, shadowOf(app).nextStartedService?.component?.className)

        // a fresh install shows no changelog; notifications are not allowed yet, so onboarding comes first
        assertTrue(dialogs().toString(), "Allow notifications to get started." in top().joinToString(" "))
        clickAnywhere("Cancel", 300)
        // battery optimization is on: the prompt follows, and after it the sequence ends
        assertEquals("Keep monitoring in the background", top().first())
        clickAnywhere("Not now", 300)
        assertEquals(emptyList<List<String>>(), dialogs())
    }

    @Test
    fun withAutostartNeverOpeningTheAppStartsNoMonitor() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("autostart", "never").commit()
        controller = launchSettled(BatteryInfoActivity::class.java, 300)
        assertNull(shadowOf(app).nextStartedService)
    }
}
