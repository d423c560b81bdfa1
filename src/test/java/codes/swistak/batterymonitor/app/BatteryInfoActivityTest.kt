/*
 * Launches BatteryInfoActivity on a phone-sized screen and checks section switching. It opens on
 * CURRENT, the menu lists every section, Help can be picked, and a later intent with EXTRA_SECTION
 * and EXTRA_DETAIL reselects the current section and opens the named detail. Setup skips the
 * startup dialogs so they cannot cover the screen. tearDown passes the controller, which stays
 * null if the launch never happened.
 */
package codes.swistak.batterymonitor.app

import android.content.Intent
import codes.swistak.batterymonitor.launcher.ComposeRobolectric
import codes.swistak.batterymonitor.launcher.allTexts
import codes.swistak.batterymonitor.launcher.click
import codes.swistak.batterymonitor.launcher.launchSettled
import codes.swistak.batterymonitor.launcher.settle
import codes.swistak.batterymonitor.launcher.texts
import codes.swistak.batterymonitor.skipStartupDialogs
import codes.swistak.batterymonitor.ui.navigation.SectionOwner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

// a phone-sized screen, so the whole menu fits
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class BatteryInfoActivityTest {
    private var controller: ActivityController<BatteryInfoActivity>? = null

    @Before
    fun noStartupDialogs() {
        skipStartupDialogs()
        ComposeRobolectric.install()
    }

    @After
    fun tearDown() = ComposeRobolectric.uninstall(controller)

    @Test
    fun opensOnCurrentStateSwitchesFromTheMenuAndFollowsNewIntents() {
        controller = launchSettled(BatteryInfoActivity::class.java, 300)
        val activity = controller!!.get()
        assertEquals(SectionOwner.CURRENT, activity.selected)
        // The section title is the first text of the activity window.
        assertEquals("Current state", activity.texts().first())

        // "Open menu" is found by its label, not by visible text.
        activity.click("Open menu", 300)
        val menu = activity.texts()
        listOf("Battery", "Current state", "History", "Alarms", "Tools", "Settings", "Diagnostics", "Help")
            .forEach { assertTrue("$it in $menu", it in menu) }
        activity.click("Help", 300)
        assertEquals(SectionOwner.HELP, activity.selected)
        assertEquals("Help", activity.texts().first())

        // a widget tap or a legacy entry activity delivers a new intent to the single-top activity
        controller!!.newIntent(
            Intent(activity, BatteryInfoActivity::class.java)
                .putExtra(BatteryInfoActivity.EXTRA_SECTION, "current")
                .putExtra(BatteryInfoActivity.EXTRA_DETAIL, "measurement:voltage"),
        )
        // Lets the new intent be handled and recomposed before reading the selection.
        settle(300)
        assertEquals(SectionOwner.CURRENT, activity.selected)
        assertEquals("Current state", activity.texts().first())
        // the detail opens the voltage sheet in a window of its own
        assertTrue(allTexts().toString(), allTexts().any { it.firstOrNull() == "Voltage" })
    }
}
