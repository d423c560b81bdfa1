/*
 * Robolectric tests that drive the widget providers through real broadcasts and read back the
 * views the shadow AppWidgetManager holds for each id. place installs a provider, binds an id to
 * it and can give it a square size in dp; update sends that provider its update broadcast. drain
 * then waits for the main looper, the service's persistence executor and the widget update
 * dispatcher, so asserts see the final views. The tests follow a service reading to the five
 * providers, the trend chart and its tap into the history section, a save through the
 * configuration activity, and the store's family defaults and id remapping on restore.
 */
package codes.swistak.batterymonitor.widgets

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.BatteryManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.app.BatteryInfoActivity
import codes.swistak.batterymonitor.batteryChanged
import codes.swistak.batterymonitor.launcher.ComposeRobolectric
import codes.swistak.batterymonitor.launcher.click
import codes.swistak.batterymonitor.launcher.clickAnywhere
import codes.swistak.batterymonitor.launcher.settle
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.LogDatabase
import codes.swistak.batterymonitor.logs.LogRecord
import codes.swistak.batterymonitor.monitoring.BatteryInfoService
import codes.swistak.batterymonitor.monitoring.MonitoringDesiredState
import codes.swistak.batterymonitor.skipStartupDialogs
import codes.swistak.batterymonitor.ui.history.FullscreenChartActivity
import codes.swistak.batterymonitor.ui.navigation.SectionOwner
import codes.swistak.batterymonitor.ui.widgets.WidgetConfigurationActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class WidgetRenderingTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The shadow keeps the installed providers, the bound ids and the views each id last received,
     * so the tests read widget output without a launcher.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))

    @Before
    fun monitoringWanted() {
        // Monitoring is wanted in every test unless one turns it off, as the end of the first test
        // does to see the stopped state.
        MonitoringDesiredState.write(context, true)
        skipStartupDialogs()
    }

    private fun place(provider: Class<*>, id: Int, sizeDp: Int? = null): Int = place(ComponentName(context, provider), id, sizeDp)

    /**
     * The provider has to be installed before bindAppWidgetId can tie the id to it. A size, when
     * given, goes into the widget options as both minimum width and height, so the provider sees a
     * square widget of that many dp.
     */
    private fun place(component: ComponentName, id: Int, sizeDp: Int? = null): Int {
        widgets.addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = component })
        widgets.bindAppWidgetId(id, component)
        sizeDp?.let { size ->
            AppWidgetManager.getInstance(context).updateAppWidgetOptions(id, Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, size)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, size)
            })
        }
        return id
    }

    /**
     * The update broadcast targets one provider component with the given ids, and the drain that
     * follows makes the views exist before the caller asserts.
     */
    private fun update(provider: Class<*>, vararg ids: Int) {
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(context, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids),
        )
        drain()
    }

    /** Runs pending broadcasts and the service's persistence work, then waits until the widget worker has drained. */
    private fun drain() {
        // Delivers pending broadcasts first, so the work they start is queued before the waits
        // below.
        shadowOf(Looper.getMainLooper()).idle()
        // Blocks until an empty task submitted to the service's persistence executor has run.
        BatteryInfoService.monitoringPersistence.submit {}.get()
        val done = CountDownLatch(1)
        // Refreshing an empty id array only serves to get the completion callback, which releases
        // the latch; await fails the test after 20 seconds instead of hanging it.
        WidgetUpdateDispatcher.refresh(context, IntArray(0)) { done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        // Idles again for main-thread work that the worker posted while it ran.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A null from getViewFor fails on !!, and requireViewById throws when the current views lack
     * the id, so a missing view fails loudly instead of passing silently.
     */
    private fun view(id: Int, viewId: Int): View = widgets.getViewFor(id)!!.requireViewById(viewId)
    private fun text(id: Int, viewId: Int) = (view(id, viewId) as TextView).text.toString()
    /**
     * Flattens the tree depth-first, each parent before its children, so views that share an id,
     * such as the metric values, can be filtered as a list.
     */
    private fun descendants(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { descendants(group.getChildAt(it)) } } ?: emptyList())

    @Test
    fun theServicesReadingReachesAnUpdateOfEveryProvider() {
        // The reading is 63%, charging, on AC power; because the broadcast is sticky it is still
        // there when the service starts later.
        context.sendStickyBroadcast(batteryChanged(63, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC))
        val status = place(StatusWidgetProvider::class.java, 11)
        val circle = place(BatteryInfoAppWidgetProvider::class.java, 14)
        // Only the status and circle widgets exist before the service starts.
        update(StatusWidgetProvider::class.java, status)
        update(BatteryInfoAppWidgetProvider::class.java, circle)
        // a legacy provider starts the monitoring service, whose first reading is published to every widget
        val start = shadowOf(context as Application).nextStartedService
        assertEquals(BatteryInfoService::class.java.name, start.component?.className)
        // The intent the provider started goes to a built service, and create and startCommand run
        // its real lifecycle; destroy in the finally block stops it even when an assert fails.
        val service = Robolectric.buildService(BatteryInfoService::class.java, start).create().startCommand(0, 1)
        try {
            drain()
            // widgets placed later draw the stored reading from their own update broadcast
            val measurements = place(MeasurementsWidgetProvider::class.java, 12)
            val trend = place(TrendWidgetProvider::class.java, 13)
            val full = place(FullAppWidgetProvider::class.java, 15)
            update(MeasurementsWidgetProvider::class.java, measurements)
            update(TrendWidgetProvider::class.java, trend)
            update(FullAppWidgetProvider::class.java, full)
            // All five widgets show the same reading: the status and trend widgets in
            // widget_level, the circle and full widgets in level.
            assertEquals("63%", text(status, R.id.widget_level))
            assertEquals("Charging", text(status, R.id.widget_status))
            val values = descendants(view(measurements, R.id.widget_body))
                .filter { it.id == R.id.widget_metric_value }.map { (it as TextView).text.toString() }
            // The values are matched as substrings because units and formatting surround the
            // numbers; the list itself is the failure message.
            assertTrue(values.toString(), values.any { "31.5" in it } && values.any { "4.123" in it })
            assertEquals("63%", text(trend, R.id.widget_level))
            assertEquals("63%", text(circle, R.id.level))
            assertEquals("63%", text(full, R.id.level))
            assertEquals("Charging", text(full, R.id.fully_charged))

            // a settings change handed on as SettingsFragment does redraws the widgets with it
            val preferences = context.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)
            preferences.edit().putString("temperature_unit", "fahrenheit").commit()
            WidgetSettingsReceiver.synchronize(context, preferences)
            drain()
            val converted = descendants(view(measurements, R.id.widget_body))
                .filter { it.id == R.id.widget_metric_value }.map { (it as TextView).text.toString() }
            // The temperature shown before was 31.5 °C, and 31.5 × 9 / 5 + 32 = 88.7 °F.
            assertTrue(converted.toString(), converted.any { "88.7" in it })
        } finally {
            service.destroy()
            drain()
        }
        // with monitoring off, the legacy widgets show the stopped state
        MonitoringDesiredState.write(context, false)
        update(BatteryInfoAppWidgetProvider::class.java, circle)
        // Without monitoring wanted, the level becomes an em dash instead of a percentage.
        assertEquals("\u2014", text(circle, R.id.level))
    }

    @Test
    fun trendWidgetDrawsTheLoggedRowsAndItsTapOpensTheHistoryAtItsRangeAndMetric() {
        // Robolectric's text metrics are the same at every size, so the chart needs a taller widget
        val trend = place(TrendWidgetProvider::class.java, 21, sizeDp = 320)
        // save returns whether the configuration was stored. The tap action, 72-hour range and
        // voltage metric saved here are what the tap checks read back at the end.
        assertTrue(WidgetConfigurationStore(context).save(trend, WidgetConfiguration(tapAction = WidgetTapAction.HISTORY, trendHours = 72, trendMetric = HistoryMetric.VOLTAGE)))
        update(TrendWidgetProvider::class.java, trend)
        // With nothing logged yet, the chart image is hidden.
        assertEquals(View.GONE, view(trend, R.id.widget_chart).visibility)

        // logged rows notify the widgets through the log database's history change
        val now = System.currentTimeMillis()
        LogDatabase(context).use { database ->
            database.addLogs((0 until 10).asSequence().map { LogRecord(3, 59 - it, now - (10 - it) * 600_000L, 300, 4000 + it * 10) })
        }
        drain()
        val chart = view(trend, R.id.widget_chart) as ImageView
        assertEquals(View.VISIBLE, chart.visibility)
        // A positive bitmap width shows a chart was actually drawn into the image, not only made
        // visible.
        assertTrue((chart.drawable as BitmapDrawable).bitmap.width > 0)
        assertTrue(text(trend, R.id.widget_trend_summary), text(trend, R.id.widget_trend_summary).contains("4.09"))

        // Clicking the root fires the widget's pending intent, which Robolectric records as the
        // next started activity instead of launching it.
        view(trend, R.id.widget_root).performClick()
        val tap = shadowOf(context as Application).nextStartedActivity
        assertEquals(ComponentName(context, BatteryInfoActivity::class.java), tap.component)
        // install is paired with uninstall in the finally block, so a failed assert does not leak
        // into later tests.
        ComposeRobolectric.install()
        val controller = Robolectric.buildActivity(BatteryInfoActivity::class.java, tap)
        try {
            val activity = controller.setup().get()
            settle(300)
            assertEquals(SectionOwner.HISTORY, activity.selected)
            // the history section takes the range and opens the metric's chart
            val chartIntent = shadowOf(context as Application).nextStartedActivity
            assertEquals(FullscreenChartActivity::class.java.name, chartIntent.component?.className)
            assertEquals(HistoryMetric.VOLTAGE.name, chartIntent.getStringExtra("chart.metric"))
            val span = chartIntent.getLongExtra("chart.end", 0) - chartIntent.getLongExtra("chart.start", 0)
            // 72 × 3,600,000 = 259,200,000 ms, and the chart's end minus its start must be exactly
            // one millisecond more.
            assertEquals(72 * 3_600_000L + 1, span)

            // a tap on the circle widget brings the open app to the current section
            val circle = place(BatteryInfoAppWidgetProvider::class.java, 22)
            update(BatteryInfoAppWidgetProvider::class.java, circle)
            view(circle, R.id.widget_layout).performClick()
            // newIntent hands the tap to the activity that is already running, instead of building
            // a second one.
            controller.newIntent(shadowOf(context as Application).nextStartedActivity)
            settle(300)
            assertEquals(SectionOwner.CURRENT, activity.selected)
        } finally {
            ComposeRobolectric.uninstall(controller)
        }
    }

    @Test
    fun configurationActivitySavesAChangedConfigurationThatTheNextRenderUses() {
        val status = place(StatusWidgetProvider::class.java, 31)
        // a reading as the monitoring service publishes it
        val reading = WidgetSnapshot(57, BatteryManager.BATTERY_STATUS_CHARGING, 315, 4123, 1_250_000L, 2_000_000L, 45, 80, false, System.currentTimeMillis())
        WidgetUpdateDispatcher.publish(context, reading, force = true)
        update(StatusWidgetProvider::class.java, status)
        // Before the change, the status widget shows its extra line.
        assertEquals(View.VISIBLE, view(status, R.id.widget_extra).visibility)

        // the widget's customize button starts the configuration activity for that widget
        view(status, R.id.widget_customize).performClick()
        val configure = shadowOf(context as Application).nextStartedActivity
        assertEquals(WidgetConfigurationActivity::class.java.name, configure.component?.className)
        ComposeRobolectric.install()
        val controller = Robolectric.buildActivity(WidgetConfigurationActivity::class.java, configure)
        try {
            val activity = controller.setup().get()
            settle()
            // The three clicks change the status extra to None and save, which the store check
            // after the activity confirms.
            activity.click("Temperature")
            clickAnywhere("None")
            activity.click("Save")
            // Saving finishes the activity asynchronously, so this polls up to 200 times at 20 ms,
            // about four seconds, and settles Compose between checks.
            repeat(200) { if (!activity.isFinishing) { Thread.sleep(20); settle() } }
            assertTrue(activity.isFinishing)
            // A widget configuration activity has to return RESULT_OK for the host to keep the
            // widget.
            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        } finally {
            ComposeRobolectric.uninstall(controller)
        }
        assertEquals(WidgetStatusExtra.NONE, WidgetConfigurationStore(context).load(status, WidgetFamily.STATUS).statusExtra)
        // No update is sent here; the drain lets the redraw that followed the save reach the
        // widget.
        drain()
        assertEquals(View.GONE, view(status, R.id.widget_extra).visibility)
    }

    @Test
    fun storeFallsBackToFamilyDefaultsAndRemapsRestoredIds() {
        val store = WidgetConfigurationStore(context)
        // A trend widget with nothing saved gets its family's default, whose tap action is
        // HISTORY.
        assertEquals(WidgetTapAction.HISTORY, store.load(41, WidgetFamily.TREND).tapAction)
        // save can refuse: it returns false for 48 trend hours, while 72 and 168 below are
        // accepted.
        assertFalse(store.save(41, WidgetConfiguration(trendHours = 48)))
        val first = WidgetConfiguration(trendHours = 72)
        val second = WidgetConfiguration(trendHours = 168)
        assertTrue(store.save(41, first) && store.save(42, second))
        // remap moves each old id's configuration to the new id at the same index. Swapping 41 and
        // 42 only ends as asserted if all old entries are read before any is written; moving one
        // at a time would copy first onto both ids.
        assertTrue(store.remap(intArrayOf(41, 42), intArrayOf(42, 41)))
        assertEquals(second, store.load(41, WidgetFamily.TREND))
        assertEquals(first, store.load(42, WidgetFamily.TREND))
        // With 41 given twice as an old id, remap returns false.
        assertFalse(store.remap(intArrayOf(41, 41), intArrayOf(43, 44)))
        // a restored widget keeps its configuration though its old id is now another app's widget
        place(ComponentName("other.app", "other.app.Widget"), 41)
        val restored = place(TrendWidgetProvider::class.java, 45)
        // Old and new ids arrive as matching arrays in the restore broadcast. 41 has held the
        // second configuration since the swap, and after the provider handles the broadcast that
        // configuration belongs to 45.
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_RESTORED).setComponent(ComponentName(context, TrendWidgetProvider::class.java))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS, intArrayOf(41)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(restored)),
        )
        drain()
        assertEquals(second, store.load(restored, WidgetFamily.TREND))
    }
}
