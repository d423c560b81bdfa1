/*
 * Drives the diagnostics section of BatteryInfoActivity end to end under Robolectric with Compose.
 * setUp gives the app a known battery: a sticky battery broadcast, a charge counter and a saved
 * predictor state, with privileged access switched off. The test then checks values with their
 * source labels and captures a snapshot from the operations screen. It refreshes to pick up a
 * newer predictor state, asks for root, exports the report to a file and opens the page's help.
 * Each step waits on texts, toasts or activity state before moving on, and the exported report is
 * checked against the values set here.
 */
package codes.swistak.batterymonitor.diagnostics

import android.content.Intent
import android.os.BatteryManager
import codes.swistak.batterymonitor.app.BatteryInfoActivity
import codes.swistak.batterymonitor.batteryChanged
import codes.swistak.batterymonitor.chooseDocument
import codes.swistak.batterymonitor.forgetViewModelFactory
import codes.swistak.batterymonitor.launcher.ComposeRobolectric
import codes.swistak.batterymonitor.launcher.allTexts
import codes.swistak.batterymonitor.launcher.clickAnywhere
import codes.swistak.batterymonitor.launcher.settle
import codes.swistak.batterymonitor.monitoring.PredictorStoredState
import codes.swistak.batterymonitor.openSection
import codes.swistak.batterymonitor.privileged.PrivilegedAccess
import codes.swistak.batterymonitor.skipStartupDialogs
import codes.swistak.batterymonitor.waitUntil
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class DiagnosticsSectionTest {
    private var controller: ActivityController<BatteryInfoActivity>? = null
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        forgetViewModelFactory()
        skipStartupDialogs()
        // Level 57 %, charging over USB, 287 tenths of a degree (28.7 °C) and 3912 mV; the checks
        // below look for the level and temperature.
        app.sendStickyBroadcast(
            batteryChanged(57, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB, temperature = 287, voltage = 3912, health = null),
        )
        // 2_468_000 µAh, which the report shows as 2,468 mAh followed by the raw number.
        shadowOf(app.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2_468_000)
        // Twenty charging points here; the Refresh step later saves 21 and expects to see it.
        PredictorStoredState(chargingMsPerPoint = 90_000.0, chargingPoints = 20).save(app)
        // A new process: root has not been granted yet.
        PrivilegedAccess.isEnabled = true
        // Setting true and then false leaves the switch off, whatever state an earlier test left
        // it in.
        PrivilegedAccess.isEnabled = false
        ComposeRobolectric.install()
    }

    @After
    fun tearDown() = ComposeRobolectric.uninstall(controller)

    private fun texts() = allTexts().flatten()

    @Test
    fun showsValuesWithSourcesAsksForRootCapturesASnapshotAndExportsTheReport() {
        controller = openSection("diagnostics")
        settle(300)

        clickAnywhere("Battery", 300)
        // The level and its source label must appear in the same text, so each value is shown with
        // where it came from.
        waitUntil("level") { texts().any { "57 %" in it && "Battery broadcast / level" in it } }
        assertTrue(texts().toString(), texts().any { "28.7 °C" in it && "Battery broadcast / temperature" in it })

        // The monitor operations screen: capture a charging diagnostic snapshot, then back.
        clickAnywhere("Overview", 300)
        clickAnywhere("Additional data sources", 300)
        clickAnywhere("Capture snapshot", 300)
        clickAnywhere("Adaptive / smart charging", 300)
        clickAnywhere("OK", 300)
        // The counter confirms the capture before the test leaves the screen.
        waitUntil("capture") { "Snapshots captured: 1" in texts() }
        controller!!.get().onBackPressedDispatcher.onBackPressed()
        settle(300)

        // Refresh re-reads the predictor the monitor saved.
        PredictorStoredState(chargingMsPerPoint = 90_000.0, chargingPoints = 21).save(app)
        clickAnywhere("Refresh", 300)
        // Only a reload after the new save can show 21 instead of 20.
        waitUntil("the refreshed predictor") { "21" in texts() }

        // The root session's real answer: granted where su gives uid 0, refused where su is
        // missing or refuses. The switch's answer shows in the root row at once.
        clickAnywhere("Use privileged access", 300)
        // Either outcome is accepted, because whether su grants uid 0 depends on the machine that
        // runs the test.
        waitUntil("switch answer") { PrivilegedAccess.rootGranted || "Root access was refused" in texts() }
        settle(300)
        // When root was granted, the switch's answer must already show in the row.
        assertTrue(texts().toString(), !PrivilegedAccess.rootGranted || "Root access granted" in texts())
        clickAnywhere("Root access", 300)
        waitUntil("root answer") { PrivilegedAccess.rootGranted || ShadowToast.showedToast("Root access was refused") }
        val rootAnswer = if (PrivilegedAccess.rootGranted) "Root access granted" else "Root access was refused"
        // On refusal the toast must carry the same text that the report line below expects.
        assertTrue(PrivilegedAccess.rootGranted || ShadowToast.showedToast(rootAnswer))

        clickAnywhere("Export report", 300)
        waitUntil("preview") { texts().any { it.startsWith("Battery Monitor diagnostics report") } }
        clickAnywhere("Save", 300)
        // Saving starts an activity for result; the test waits until that request is queued before
        // answering it.
        waitUntil("document request") { shadowOf(controller!!.get()).peekNextStartedActivityForResult() != null }
        val document = File(app.cacheDir, "exported.txt")
        // chooseDocument answers the request with this file and returns the request's intent,
        // which must ask to create a document.
        assertTrue(chooseDocument(controller!!.get(), document).action == Intent.ACTION_CREATE_DOCUMENT)
        waitUntil("export") { ShadowToast.showedToast("Report exported") }
        val report = document.readText()
        // The report must contain the level with its source, the charge counter in both forms, the
        // root answer from above, the refreshed predictor and the captured snapshot.
        listOf(
            "Level: 57 % [Battery broadcast / level",
            "Remaining charge: 2,468 mAh (2468000) [BatteryManager / CHARGE_COUNTER",
            "Root access: $rootAnswer",
            "Charging points: 21",
            "Adaptive / smart charging @",
        ).forEach { assertTrue(report, it in report) }

        // The top bar's help opens the topic of the page shown.
        clickAnywhere("Additional data sources", 300)
        clickAnywhere("Help", 300)
        // Help on the additional data sources page opens the monitoring help topic.
        assertEquals("help:monitoring_help", controller!!.get().detail)
        assertTrue(texts().toString(), "Shows whether the background service is running and responding." in texts())
    }
}
