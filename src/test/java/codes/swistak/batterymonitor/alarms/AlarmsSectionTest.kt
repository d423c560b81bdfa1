/*
 * Drives the alarms section of the real activity through Compose semantics nodes, then runs the
 * real BatteryInfoService on the start request the activity made. start() sets the state before
 * launch: monitoring wanted and a sticky battery broadcast at 50 %. tearDown destroys the service
 * before uninstalling Compose support. The helpers find nodes topmost window first and tap the
 * nearest clickable ancestor. add() relies on top(), because the "Add alarm" buttons are counted
 * by their on-screen position.
 */
package codes.swistak.batterymonitor.alarms

import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import codes.swistak.batterymonitor.app.BatteryInfoActivity
import codes.swistak.batterymonitor.batteryChanged
import codes.swistak.batterymonitor.launcher.ComposeRobolectric
import codes.swistak.batterymonitor.launcher.allTexts
import codes.swistak.batterymonitor.launcher.attachedRoots
import codes.swistak.batterymonitor.launcher.clickAnywhere
import codes.swistak.batterymonitor.launcher.descendants
import codes.swistak.batterymonitor.launcher.isOnScreen
import codes.swistak.batterymonitor.launcher.labels
import codes.swistak.batterymonitor.launcher.settle
import codes.swistak.batterymonitor.monitoring.BatteryInfoService
import codes.swistak.batterymonitor.monitoring.MonitoringDesiredState
import codes.swistak.batterymonitor.monitoring.notifications.AlarmNotifications
import codes.swistak.batterymonitor.openSection
import codes.swistak.batterymonitor.skipStartupDialogs
import codes.swistak.batterymonitor.typeText
import codes.swistak.batterymonitor.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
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

/** From the program's start: the alarms section's editor and settings, then the monitor's alarm and its stop action. */
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class AlarmsSectionTest {
    /**
     * controller and service stay nullable so tearDown also works for the test that never builds a
     * service.
     */
    private val app = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<BatteryInfoActivity>? = null
    private var service: ServiceController<BatteryInfoService>? = null

    @Before
    fun start() {
        // no startup dialogs; monitoring wanted
        skipStartupDialogs()
        // With monitoring wanted, opening the section requests the BatteryInfoService start that
        // the first test picks up.
        MonitoringDesiredState.write(app, true)
        // 50 % sits above the 25 % alarm, so nothing fires until the level is set to 24.
        battery(50)
        ComposeRobolectric.install()
    }

    @After
    fun tearDown() {
        service?.destroy()
        // Blocks on an empty task submitted to monitoringPersistence, so the next test does not
        // start while it still has queued work.
        BatteryInfoService.monitoringPersistence.submit {}.get()
        ComposeRobolectric.uninstall(controller)
    }

    /**
     * Only the level varies; temperature and voltage stay fixed.
     */
    private fun battery(level: Int) = app.sendStickyBroadcast(batteryChanged(level, temperature = 300, voltage = 3800))

    private fun texts() = allTexts().flatten()

    /** The [nth] on-screen node labelled [label], topmost window first. */
    private fun node(label: String, nth: Int = 0): SemanticsNode =
        attachedRoots().reversed().flatMap { root -> root.semanticsOwner.unmergedRootSemanticsNode.descendants().filter { it.isOnScreen() } }
            .filter { label in it.labels() }.getOrNull(nth) ?: throw AssertionError("no '$label' #$nth in ${texts()}")

    /**
     * Labels usually sit on child text nodes, so the walk climbs to the first ancestor with
     * OnClick. checkNotNull fails the test if none exists.
     */
    private fun tap(node: SemanticsNode) {
        var target: SemanticsNode? = node
        while (target != null && SemanticsActions.OnClick !in target.config) target = target.parent
        checkNotNull(target?.config?.get(SemanticsActions.OnClick)?.action).invoke()
        settle(300)
    }

    /** The threshold row showing [label]: its switch or the node labelled [part]. */
    private fun inRow(label: String, part: String? = null): SemanticsNode = node(label).parent!!.descendants()
        .first { if (part == null) SemanticsProperties.ToggleableState in it.config else part in it.labels() }

    /** Scrolls the list back to its top: a saved alarm is scrolled to. */
    private fun top() {
        // The first attached root is searched for the first on-screen node that supports
        // ScrollToIndex, and index 0 is requested.
        val list = attachedRoots().first().semanticsOwner.unmergedRootSemanticsNode.descendants()
            .first { it.isOnScreen() && SemanticsActions.ScrollToIndex in it.config }
        checkNotNull(list.config[SemanticsActions.ScrollToIndex].action).invoke(0)
        settle(300)
    }

    /**
     * nth counts on-screen "Add alarm" nodes. Index 0 is under Charge rises and index 1 under
     * Charge drops. The final click confirms the editor.
     */
    private fun add(nth: Int, threshold: String) {
        top()
        tap(node("Add alarm", nth))
        typeText(threshold)
        clickAnywhere("Add alarm")
    }

    @Test
    fun thresholdsAreEditedInTheSectionAndTheMonitorRingsUntilStopped() {
        controller = openSection("alarms")
        waitUntil("alarms read") { "0 active alarms" in texts() }

        // 80 % under Charge rises (the first add button), 20 % under Charge drops (the second)
        add(0, "80")
        waitUntil("80 % added") { "80%" in texts() }
        add(1, "20")
        waitUntil("20 % added") { "20%" in texts() }
        top()
        // The active-alarm count sits at the list's top, hence top() first.
        assertTrue(texts().toString(), "2 active alarms" in texts())

        // 20 % again: the editor names the duplicate and offers the stored alarm, which is edited to 25 %
        add(1, "20")
        assertTrue(texts().toString(), "An alarm with this threshold already exists." in texts())
        clickAnywhere("Edit existing alarm")
        typeText("25")
        clickAnywhere("Save")
        // The stored 20 % alarm is edited in place: 25 % appears and 20 % is gone.
        waitUntil("20 % edited") { "25%" in texts() && "20%" !in texts() }

        top()
        // Without a part, inRow returns the row's switch. Turning 80 % off leaves one active
        // alarm.
        tap(inRow("80%"))
        waitUntil("80 % off") { "1 active alarm" in texts() }
        clickAnywhere("80%")
        // The first Delete opens the confirmation and the second confirms it.
        clickAnywhere("Delete")
        assertTrue(texts().toString(), "Delete alarm?" in texts())
        clickAnywhere("Delete")
        waitUntil("80 % deleted") { "80%" !in texts() }
        // Reads the database directly: the row is removed, not just disabled, and the edit changed
        // the threshold of the surviving row.
        assertEquals(listOf("25"), AlarmDatabase(app).run { snapshot.rules.also { close() } }.map { it.threshold })

        // 25 % gets its own sound: repeated until stopped
        top()
        tap(inRow("25%", "Options"))
        clickAnywhere("Alarm sound")
        clickAnywhere("Repeat until stopped")
        clickAnywhere("Save")
        waitUntil("sound saved") { "Repeat until stopped" !in texts() && "Alarm sound" in texts() }

        // the monitor the app started at its start sees the level fall below 25 %
        val start = shadowOf(app).nextStartedService
        assertEquals(BatteryInfoService::class.java.name, start?.component?.className)
        service = Robolectric.buildService(BatteryInfoService::class.java, start).create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun alarms() = notifications.activeNotifications.filter(AlarmNotifications::isAlarm)
        // The monitor's own status notification shows it is running.
        waitUntil("monitor running") { notifications.getNotification(BatteryInfoService.NOTIFICATION_ID) != null }
        assertEquals(0, alarms().size)
        // 24 is below the 25 % Charge drops threshold.
        battery(24)
        waitUntil("alarm posted") { alarms().isNotEmpty() }
        val alarm = alarms().single().notification
        // only a repeating alarm has the stop action: the sound settings saved above apply
        assertEquals("The battery has dropped to 24%.", shadowOf(alarm).contentText)
        // Sending the Stop action's PendingIntent must clear the alarm notification.
        alarm.actions.single { it.title == "Stop" }.actionIntent.send()
        waitUntil("alarm stopped") { alarms().isEmpty() }
    }

    /** Editing one alarm into another's threshold switches the editor to that alarm, whose Delete still asks. */
    @Test
    fun deleteAsksAfterTheEditorSwitchesToTheExistingAlarm() {
        controller = openSection("alarms")
        waitUntil("alarms read") { "0 active alarms" in texts() }
        add(0, "80")
        waitUntil("80 % added") { "80%" in texts() }
        // Both thresholds go under Charge rises (index 0).
        add(0, "90")
        waitUntil("90 % added") { "90%" in texts() }
        clickAnywhere("90%")
        // Typing 80 into the 90 % alarm collides with the stored 80 %, and the editor offers to
        // switch to it.
        typeText("80")
        clickAnywhere("Edit existing alarm")
        clickAnywhere("Delete")
        assertTrue(texts().toString(), "Delete alarm?" in texts())
    }
}
