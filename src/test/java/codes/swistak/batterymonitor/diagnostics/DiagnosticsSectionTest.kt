package codes.swistak.batterymonitor.diagnostics

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import android.os.PowerManager
import codes.swistak.batterymonitor.app.BatteryInfoActivity
import codes.swistak.batterymonitor.launcher.ComposeRobolectric
import codes.swistak.batterymonitor.launcher.allTexts
import codes.swistak.batterymonitor.launcher.clickAnywhere
import codes.swistak.batterymonitor.launcher.settle
import codes.swistak.batterymonitor.monitoring.PredictorStoredState
import codes.swistak.batterymonitor.privileged.PrivilegedAccess
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
        app.getSharedPreferences("sp_store_main", Context.MODE_PRIVATE).edit()
            .putBoolean("first_run", false).putLong("last_acknowledged_version_code", Long.MAX_VALUE).commit()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3912).putExtra(BatteryManager.EXTRA_TEMPERATURE, 287),
        )
        shadowOf(app.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2_468_000)
        PredictorStoredState(chargingMsPerPoint = 90_000.0, chargingPoints = 20).save(app)
        ComposeRobolectric.install()
    }

    @After
    fun tearDown() = ComposeRobolectric.uninstall(controller)

    private fun texts() = allTexts().flatten()

    /** Settles until [condition] holds; the collection runs on worker threads. */
    private fun await(what: String, condition: () -> Boolean) {
        repeat(200) {
            settle(300)
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("$what not shown in ${texts()}")
    }

    @Test
    fun showsValuesWithSourcesAsksForRootCapturesASnapshotAndExportsTheReport() {
        controller = Robolectric.buildActivity(
            BatteryInfoActivity::class.java,
            Intent(app, BatteryInfoActivity::class.java).putExtra(BatteryInfoActivity.EXTRA_SECTION, "diagnostics"),
        ).setup()
        settle(300)

        clickAnywhere("Battery", 300)
        await("level") { texts().any { "57 %" in it && "Battery broadcast / level" in it } }
        assertTrue(texts().toString(), texts().any { "28.7 °C" in it && "Battery broadcast / temperature" in it })

        // The monitor operations screen: capture a charging diagnostic snapshot, then back.
        clickAnywhere("Overview", 300)
        clickAnywhere("Additional data sources", 300)
        clickAnywhere("Capture snapshot", 300)
        clickAnywhere("Adaptive / smart charging", 300)
        clickAnywhere("OK", 300)
        await("capture") { "Snapshots captured: 1" in texts() }
        controller!!.get().onBackPressedDispatcher.onBackPressed()
        settle(300)

        // The root session's real answer: granted where su gives uid 0, refused where su is
        // missing or refuses.
        clickAnywhere("Root access", 300)
        await("root answer") { "Root access was refused" in texts() || "Root access granted" in texts() }
        val rootAnswer = if (PrivilegedAccess.rootGranted) "Root access granted" else "Root access was refused"
        assertTrue(PrivilegedAccess.rootGranted || ShadowToast.showedToast(rootAnswer))

        clickAnywhere("Export report", 300)
        await("preview") { texts().any { it.startsWith("Battery Monitor diagnostics report") } }
        clickAnywhere("Save", 300)
        await("document request") { shadowOf(controller!!.get()).peekNextStartedActivityForResult() != null }
        val request = shadowOf(controller!!.get()).nextStartedActivityForResult
        assertTrue(request.intent.action == Intent.ACTION_CREATE_DOCUMENT)
        val document = File(app.cacheDir, "exported.txt")
        shadowOf(controller!!.get()).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(document)))
        await("export") { ShadowToast.showedToast("Report exported") }
        val report = document.readText()
        listOf(
            "Level: 57 % [Battery broadcast / level",
            "Remaining charge: 2,468 mAh (2468000) [BatteryManager / CHARGE_COUNTER",
            "Root access: $rootAnswer",
            "Charging points: 20",
            "Adaptive / smart charging @",
        ).forEach { assertTrue(report, it in report) }
    }
}
