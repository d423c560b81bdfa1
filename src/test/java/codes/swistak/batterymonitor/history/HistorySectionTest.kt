/*
 * Drives the history screen under Robolectric and Compose. Each test seeds LogDatabase, then
 * either hosts HistoryScreen in a bare ComponentActivity or opens BatteryInfoActivity with
 * deep-link extras. It polls until the loaded text appears, clicks through menus and dialogs, and
 * checks the visible texts, the HistoryViewModel state, the started chart intent, toasts, circles
 * on a recording canvas, or the files written through the document picker. setUp runs before every
 * test and tearDown hands the stored controller to ComposeRobolectric.uninstall, so each test must
 * assign controller as soon as it builds its activity.
 */
package codes.swistak.batterymonitor.history

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import codes.swistak.batterymonitor.app.BatteryInfoActivity
import codes.swistak.batterymonitor.chooseDocument
import codes.swistak.batterymonitor.forgetViewModelFactory
import codes.swistak.batterymonitor.launcher.ComposeRobolectric
import codes.swistak.batterymonitor.launcher.allTexts
import codes.swistak.batterymonitor.launcher.click
import codes.swistak.batterymonitor.launcher.clickAnywhere
import codes.swistak.batterymonitor.launcher.settle
import codes.swistak.batterymonitor.launcher.texts
import codes.swistak.batterymonitor.logs.LogExport
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.LogDatabase
import codes.swistak.batterymonitor.logs.LogRecord
import codes.swistak.batterymonitor.ui.history.FullscreenChartActivity
import codes.swistak.batterymonitor.ui.history.HistoryScreen
import codes.swistak.batterymonitor.ui.history.HistoryViewModel
import codes.swistak.batterymonitor.ui.theme.AppBatteryTheme
import codes.swistak.batterymonitor.waitUntil
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HistorySectionTest {
    /**
     * Kept in a field only so tearDown can pass it to uninstall; it stays null if a test fails
     * before building an activity.
     */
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
        // 3_600_000 ms is one hour, so the records are 30 h, 3 h and 1 h old and only the last two
        // fall in the default range. The arguments follow the CSV column order used below: status,
        // charge, time, temperature, voltage, then current.
        val now = System.currentTimeMillis()
        LogDatabase(context).use {
            it.addLogs(sequenceOf(
                // Outside the default 24 h range.
                LogRecord(12, 20, now - 30 * 3_600_000L, 250, 3_900),
                LogRecord(12, 40, now - 3 * 3_600_000L, 250, 4_000, 500_000),
                LogRecord(10, 80, now - 3_600_000L, 310, 4_100, -300_000),
            ))
        }
        // setup() takes the activity through create, start and resume, so setContent gets a live
        // host.
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller!!.get()
        activity.setContent { AppBatteryTheme { HistoryScreen() } }
        // The rows appear only after the history has loaded, so the test polls for the newest
        // row's label before reading any texts.
        waitUntil("the rows") { "Charger disconnected" in activity.texts() }
        val texts = activity.texts()
        assertTrue(texts.toString(), "Last 24 hours" in texts && "Charging started" in texts)
        // Newest first, and the 30 h old record is not in the range.
        assertTrue(texts.indexOf("Charger disconnected") < texts.indexOf("Charging started"))
        // Two records share status 12, but the 30 h old one is filtered out, so exactly one
        // "Charging started" row is left.
        assertEquals(1, texts.count { it == "Charging started" })
        assertTrue(texts.toString(), "80%" in texts && "40%" in texts && "20%" !in texts)

        // A row opens its details.
        activity.click("Charger disconnected")
        // The dialog is searched across all windows with allTexts(). The record's temperature 310
        // shows with a leading "31", so only that prefix is matched.
        waitUntil("the details") { allTexts().flatten().any { it.startsWith("Temperature: 31") } }
        clickAnywhere("OK")

        activity.click("Export, import or delete")
        // The same label is clicked twice: first the menu entry, then the confirming button of the
        // dialog it opens.
        clickAnywhere("Delete this range's history")
        clickAnywhere("Delete this range's history")
        waitUntil("the empty list") { "No history data yet" in activity.texts() }
        assertFalse("Charging started" in activity.texts())
        // A fresh database connection reads what survived. Only the 30 h old record (charge 20) is
        // left, which shows the delete kept to the range.
        val left = LogDatabase(context).use { database -> database.readLogRecords { records -> records.map { it.charge }.toList() } }
        assertEquals(listOf<Int?>(20), left)
    }

    @Test
    @Config(qualifiers = "w400dp-h1000dp")
    fun monthYearAndAllHistoryRangesListTheirRecords() {
        // Times are built from local day starts in the default zone, so they sit exactly on the
        // range edges. Charge 43 is 1 ms before this year began, 62 is 1 ms before this month
        // began, and 81 is at the month's first instant.
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        fun start(day: LocalDate) = day.atStartOfDay(zone).toInstant().toEpochMilli()
        LogDatabase(context).use {
            it.addLogs(sequenceOf(
                LogRecord(12, 43, start(today.withDayOfYear(1)) - 1, 250, 3_900),
                LogRecord(12, 62, start(today.withDayOfMonth(1)) - 1, 250, 3_900),
                LogRecord(12, 81, start(today.withDayOfMonth(1)), 250, 4_000),
            ))
        }
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller!!.get()
        activity.setContent { AppBatteryTheme { HistoryScreen() } }
        // Read from the activity's ViewModelStore so the test can poll loading and rangeLabel
        // instead of screen text.
        val viewModel = ViewModelProvider(activity)[HistoryViewModel::class.java]
        waitUntil("the list", { viewModel.state.value }) { !viewModel.state.value.loading }
        // Opens the range dialog, clicks the given labels, and waits until the state carries the
        // expected rangeLabel and has stopped loading. It then returns which of the three charges
        // are visible.
        fun choose(label: String, vararg clicks: String): List<String> {
            activity.click("Change range")
            clicks.forEach { clickAnywhere(it) }
            waitUntil("the range", { viewModel.state.value }) { viewModel.state.value.let { it.rangeLabel == label && !it.loading } }
            // A finished state does not yet mean the list has recomposed, so the screen gets time
            // to draw before its texts are read.
            settle(300)
            return listOf("43%", "62%", "81%").filter { it in activity.texts() }
        }
        // The current month and year (the default choices) start with the newest record.
        assertEquals(listOf("81%"), choose("month", "Month", "OK", "OK"))
        // In January the year and the month start on the same instant, so the 62% record lies in
        // the previous year and only 81% remains.
        assertEquals(if (today.monthValue > 1) listOf("62%", "81%") else listOf("81%"), choose("year", "Year", "OK", "OK"))
        // All history is confirmed with a single OK, while month and year take two.
        assertEquals(listOf("43%", "62%", "81%"), choose("all", "All history", "OK"))
    }

    /** From the program's start: the main activity's deep link extras pick the range and the chart's metric. */
    @Test
    @Config(qualifiers = "w400dp-h1000dp")
    fun aDeepLinkOpensTheSectionOnItsHoursAndTheFullscreenChartOnItsMetric() {
        // The records are 8 h and 1 h old, so a 6 hour range keeps only the newer one.
        val now = System.currentTimeMillis()
        LogDatabase(context).use {
            it.addLogs(sequenceOf(LogRecord(12, 30, now - 8 * 3_600_000L, 250, 3_900), LogRecord(10, 80, now - 3_600_000L, 310, 4_100)))
        }
        // The extras pick the history section, a 6 hour range and the temperature metric for the
        // fullscreen chart.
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

        // The deep link also starts FullscreenChartActivity; Robolectric records that intent
        // instead of launching it.
        val chart = shadowOf(activity).nextStartedActivity
        assertEquals(FullscreenChartActivity::class.java.name, chart.component?.className)
        assertEquals(HistoryMetric.TEMPERATURE.name, chart.getStringExtra("chart.metric"))
        // 6 × 3_600_000 = 21_600_000 ms between chart.start and chart.end. The 1 s tolerance
        // absorbs the clock moving between reads of the current time.
        assertEquals(6 * 3_600_000.0, (chart.getLongExtra("chart.end", 0) - chart.getLongExtra("chart.start", 0)).toDouble(), 1_000.0)
    }

    /** Documents come through the system picker; its answer is the Uri of a file here. */
    @Test
    @Config(qualifiers = "w400dp-h1000dp")
    fun importsAWrittenCsvLogAndExportsTheRangeThroughThePicker() {
        // One hour old, so the row lies inside every range the screen offers.
        val time = System.currentTimeMillis() - 3_600_000L
        val csv = File(context.cacheDir, "written.csv")
        // The header and one row; the trailing empty field leaves the remaining charge unset.
        csv.writeText("status,charge,time,temperature,voltage,currentMicroAmps,remainingChargeMicroampHours\n12,40,$time,250,4000,500000,\n")
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller!!.get()
        activity.setContent { AppBatteryTheme { HistoryScreen() } }
        waitUntil("the empty list") { "No history data yet" in activity.texts() }
        // All history of an empty log has no dates.
        val viewModel = ViewModelProvider(activity)[HistoryViewModel::class.java]
        activity.click("Change range")
        clickAnywhere("All history")
        clickAnywhere("OK")
        waitUntil("all history", { viewModel.state.value }) { viewModel.state.value.let { it.rangeLabel == "all" && !it.loading } }
        settle(300)
        assertTrue(activity.texts().toString(), "All history" in activity.texts() && activity.texts().none { " \u2013 " in it })
        // Opens the menu, picks the action, then answers the system document picker with the
        // file's Uri through chooseDocument.
        fun pick(action: String, file: File) {
            activity.click("Export, import or delete")
            clickAnywhere(action)
            chooseDocument(activity, file)
        }

        pick("Import a CSV log", csv)
        waitUntil("the imported row") { "Charging started" in activity.texts() }
        assertTrue(activity.texts().toString(), "40%" in activity.texts())
        // The chart marks the row, a segment of one point, with a dot of 2 dp (drawn on Robolectric's recording canvas).
        val window = activity.window.decorView
        // A bitmap-backed canvas the size of the decor view; its Robolectric shadow records each
        // circle drawn on it.
        val canvas = Canvas(Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888))
        window.draw(canvas)
        val drawn = shadowOf(canvas)
        // The expected radius in pixels is 2 dp times the density; at density 1.0 that is 2 px.
        val dot = 2 * window.resources.displayMetrics.density
        // Exactly one circle has that radius: the lone point of the imported row.
        assertEquals(1, (0 until drawn.circlePaintHistoryCount).count { drawn.getDrawnCircle(it).radius == dot })

        val exported = File(context.cacheDir, "battery-history.csv")
        pick("Export as CSV", exported)
        // The toast count is cumulative. Waiting for 2 after the CSV export means one toast came
        // before it, and the JSON export then waits for 3.
        waitUntil("the CSV export") { ShadowToast.shownToastCount() == 2 }
        // The CSV starts with a byte order mark before the header. The row repeats the imported
        // values, with the remaining charge still empty.
        assertEquals(listOf("\uFEFF" + LogExport.CSV_HEADER, "12,40,$time,250,4000,500000,"), exported.readLines())
        val json = File(context.cacheDir, "battery-history.json")
        pick("Export as JSON", json)
        waitUntil("the JSON export") { ShadowToast.shownToastCount() == 3 }
        assertEquals("History exported", ShadowToast.getTextOfLatestToast())
        assertTrue(json.readText(), "\"charge\":40,\"time\":$time," in json.readText())
    }
}
