package codes.swistak.batterymonitor.history

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import codes.swistak.batterymonitor.app.BatteryInfoActivity
import codes.swistak.batterymonitor.launcher.ComposeRobolectric
import codes.swistak.batterymonitor.launcher.allTexts
import codes.swistak.batterymonitor.launcher.click
import codes.swistak.batterymonitor.launcher.clickAnywhere
import codes.swistak.batterymonitor.launcher.settle
import codes.swistak.batterymonitor.launcher.texts
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.LogDatabase
import codes.swistak.batterymonitor.logs.LogRecord
import codes.swistak.batterymonitor.ui.history.FullscreenChartActivity
import codes.swistak.batterymonitor.ui.history.HistoryOperation
import codes.swistak.batterymonitor.ui.history.HistoryScreen
import codes.swistak.batterymonitor.ui.history.HistoryViewModel
import codes.swistak.batterymonitor.ui.theme.AppBatteryTheme
import java.io.File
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
import org.robolectric.annotation.Config

/**
 * AndroidViewModelFactory keeps its first Application in a static field, which would hand view
 * models of later tests the application (and database) of an earlier one.
 */
internal fun forgetViewModelFactory() {
    val factory = ViewModelProvider.AndroidViewModelFactory::class.java
    factory.getMethod("access\$set_instance\$cp", factory).invoke(null, null)
}

/** Settles until [condition] holds; the view model's queries run on background threads. */
internal fun waitUntil(what: String, seen: () -> Any? = { allTexts() }, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (true) {
        settle(300)
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what; seen: ${seen()}")
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class HistorySectionTest {
    private var controller: ActivityController<out ComponentActivity>? = null
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        forgetViewModelFactory()
        ComposeRobolectric.install()
    }

    @After
    fun tearDown() = ComposeRobolectric.uninstall(controller)

    @Test
    @Config(qualifiers = "w400dp-h1000dp")
    fun listsTheRangesRecordsShowsOneAndDeletesTheRange() {
        val now = System.currentTimeMillis()
        LogDatabase(context).use {
            it.addLogs(sequenceOf(
                // Outside the default 24 h range.
                LogRecord(12, 20, now - 30 * 3_600_000L, 250, 3_900),
                LogRecord(12, 40, now - 3 * 3_600_000L, 250, 4_000, 500_000),
                LogRecord(10, 80, now - 3_600_000L, 310, 4_100, -300_000),
            ))
        }
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller!!.get()
        activity.setContent { AppBatteryTheme { HistoryScreen() } }
        waitUntil("the rows") { "Charger disconnected" in activity.texts() }
        val texts = activity.texts()
        assertTrue(texts.toString(), "Last 24 hours" in texts && "Charging started" in texts)
        // Newest first, and the 30 h old record is not in the range.
        assertTrue(texts.indexOf("Charger disconnected") < texts.indexOf("Charging started"))
        assertEquals(1, texts.count { it == "Charging started" })
        assertTrue(texts.toString(), "80%" in texts && "40%" in texts && "20%" !in texts)

        // A row opens its details.
        activity.click("Charger disconnected")
        waitUntil("the details") { allTexts().flatten().any { it.startsWith("Temperature: 31") } }
        clickAnywhere("OK")

        activity.click("Export, import or delete")
        clickAnywhere("Delete this range's history")
        clickAnywhere("Delete this range's history")
        waitUntil("the empty list") { "No history data yet" in activity.texts() }
        assertFalse("Charging started" in activity.texts())
        val left = LogDatabase(context).use { database -> database.readLogRecords { records -> records.map { it.charge }.toList() } }
        assertEquals(listOf<Int?>(20), left)
    }

    /** From the program's start: the main activity's deep link extras pick the range and the chart's metric. */
    @Test
    @Config(qualifiers = "w400dp-h1000dp")
    fun aDeepLinkOpensTheSectionOnItsHoursAndTheFullscreenChartOnItsMetric() {
        val now = System.currentTimeMillis()
        LogDatabase(context).use {
            it.addLogs(sequenceOf(LogRecord(12, 30, now - 8 * 3_600_000L, 250, 3_900), LogRecord(10, 80, now - 3_600_000L, 310, 4_100)))
        }
        val intent = Intent(context, BatteryInfoActivity::class.java)
            .putExtra(BatteryInfoActivity.EXTRA_SECTION, "history")
            .putExtra(BatteryInfoActivity.EXTRA_HISTORY_HOURS, 6)
            .putExtra(BatteryInfoActivity.EXTRA_HISTORY_METRIC, HistoryMetric.TEMPERATURE.name)
        controller = Robolectric.buildActivity(BatteryInfoActivity::class.java, intent).setup()
        val activity = controller!!.get()
        waitUntil("the rows") { "Charger disconnected" in activity.texts() }
        val texts = activity.texts()
        // The 8 h old record lies outside the last 6 hours.
        assertTrue(texts.toString(), "Last 6 hours" in texts && "80%" in texts && "30%" !in texts)

        val chart = shadowOf(activity).nextStartedActivity
        assertEquals(FullscreenChartActivity::class.java.name, chart.component?.className)
        assertEquals(HistoryMetric.TEMPERATURE.name, chart.getStringExtra("chart.metric"))
        assertEquals(6 * 3_600_000.0, (chart.getLongExtra("chart.end", 0) - chart.getLongExtra("chart.start", 0)).toDouble(), 1_000.0)
    }

    @Test
    fun exportsTheRangeAsCsvAndImportsItBack() {
        val now = System.currentTimeMillis()
        LogDatabase(context).use { it.addLogs(sequenceOf(LogRecord(12, 40, now - 3_600_000L, 250, 4_000))) }
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val viewModel = ViewModelProvider(controller!!.get())[HistoryViewModel::class.java]
        waitUntil("the list", { viewModel.state.value }) { viewModel.state.value.records.size == 1 }
        val file = Uri.fromFile(File(context.cacheDir, "history.csv"))

        viewModel.pending(HistoryOperation.EXPORT_CSV)
        viewModel.export(file)
        waitUntil("the export", { viewModel.state.value }) { viewModel.state.value.pendingOperation == null }
        viewModel.delete()
        waitUntil("the deletion", { viewModel.state.value }) { !viewModel.state.value.isBatchOperationRunning && viewModel.state.value.records.isEmpty() }

        viewModel.pending(HistoryOperation.IMPORT_CSV)
        viewModel.import(file)
        waitUntil("the import", { viewModel.state.value }) { viewModel.state.value.records.size == 1 }
        assertEquals(LogRecord(12, 40, now - 3_600_000L, 250, 4_000), viewModel.state.value.records.single().record)
        assertEquals(null, viewModel.state.value.errorMessage)
    }
}
