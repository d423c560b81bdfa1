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
import codes.swistak.batterymonitor.launcher.ComposeRobolectric
import codes.swistak.batterymonitor.launcher.click
import codes.swistak.batterymonitor.launcher.clickAnywhere
import codes.swistak.batterymonitor.launcher.settle
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.LogDatabase
import codes.swistak.batterymonitor.logs.LogRecord
import codes.swistak.batterymonitor.monitoring.MonitoringDesiredState
import codes.swistak.batterymonitor.ui.widgets.WidgetConfigurationActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    private val snapshot = WidgetSnapshot(
        57, BatteryManager.BATTERY_STATUS_CHARGING, 315, 4123, 1_250_000L, 2_000_000L, 45, 80, false,
        System.currentTimeMillis(),
    )

    @Before
    fun monitoringWanted() {
        MonitoringDesiredState.write(context, true)
        WidgetUpdateDispatcher.publish(context, snapshot, force = true)
        drain()
    }

    private fun place(provider: Class<*>, id: Int, sizeDp: Int? = null): Int {
        val component = ComponentName(context, provider)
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

    private fun update(provider: Class<*>, vararg ids: Int) {
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(context, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids),
        )
        drain()
    }

    /** Runs pending broadcasts, then waits until the single widget worker has drained its queue. */
    private fun drain() {
        shadowOf(Looper.getMainLooper()).idle()
        val done = CountDownLatch(1)
        WidgetUpdateDispatcher.refresh(context, IntArray(0)) { done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun view(id: Int, viewId: Int): View = widgets.getViewFor(id)!!.requireViewById(viewId)
    private fun text(id: Int, viewId: Int) = (view(id, viewId) as TextView).text.toString()
    private fun descendants(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { descendants(group.getChildAt(it)) } } ?: emptyList())

    @Test
    fun updateBroadcastToEachProviderShowsTheLevelAndStatus() {
        val status = place(StatusWidgetProvider::class.java, 11)
        val measurements = place(MeasurementsWidgetProvider::class.java, 12)
        val trend = place(TrendWidgetProvider::class.java, 13)
        val circle = place(BatteryInfoAppWidgetProvider::class.java, 14)
        val full = place(FullAppWidgetProvider::class.java, 15)
        update(StatusWidgetProvider::class.java, status)
        update(MeasurementsWidgetProvider::class.java, measurements)
        update(TrendWidgetProvider::class.java, trend)
        update(BatteryInfoAppWidgetProvider::class.java, circle)
        update(FullAppWidgetProvider::class.java, full)

        assertEquals("57%", text(status, R.id.widget_level))
        assertEquals("Charging", text(status, R.id.widget_status))
        assertTrue(text(status, R.id.widget_prediction), text(status, R.id.widget_prediction).endsWith("until 80%"))
        val values = descendants(view(measurements, R.id.widget_body))
            .filter { it.id == R.id.widget_metric_value }.map { (it as TextView).text.toString() }
        assertEquals(4, values.size)
        assertTrue(values.toString(), values.any { "31.5" in it } && values.any { "1250" in it.filter(Char::isDigit) })
        assertEquals("57%", text(trend, R.id.widget_level))
        assertEquals("57%", text(circle, R.id.level))
        assertEquals("57%", text(full, R.id.level))
        assertEquals("Charging", text(full, R.id.fully_charged))
        assertEquals("until 80%", text(full, R.id.until_what))

        // with monitoring off, the legacy widgets show the stopped state
        MonitoringDesiredState.write(context, false)
        update(BatteryInfoAppWidgetProvider::class.java, circle)
        assertEquals("\u2014", text(circle, R.id.level))
    }

    @Test
    fun trendWidgetDrawsTheLoggedRowsAndItsTapOpensHistory() {
        // Robolectric's text metrics are the same at every size, so the chart needs a taller widget
        val trend = place(TrendWidgetProvider::class.java, 21, sizeDp = 320)
        update(TrendWidgetProvider::class.java, trend)
        assertEquals(View.GONE, view(trend, R.id.widget_chart).visibility)

        val now = System.currentTimeMillis()
        LogDatabase(context).use { database ->
            database.addLogs((0 until 10).asSequence().map { LogRecord(3, 59 - it, now - (10 - it) * 600_000L, 300, 4000) })
        }
        drain()
        val chart = view(trend, R.id.widget_chart) as ImageView
        assertEquals(View.VISIBLE, chart.visibility)
        assertNotNull((chart.drawable as BitmapDrawable).bitmap)
        assertEquals("Low 50% · High 59%", text(trend, R.id.widget_trend_summary))

        view(trend, R.id.widget_root).performClick()
        val opened = shadowOf(context as Application).nextStartedActivity
        assertEquals(ComponentName(context, BatteryInfoActivity::class.java), opened.component)
        assertEquals("history", opened.getStringExtra("codes.swistak.batterymonitor.EXTRA_SECTION"))
        assertEquals(24, opened.getIntExtra("codes.swistak.batterymonitor.EXTRA_HISTORY_HOURS", 0))
        assertEquals(HistoryMetric.LEVEL.name, opened.getStringExtra("codes.swistak.batterymonitor.EXTRA_HISTORY_METRIC"))
    }

    @Test
    fun configurationActivitySavesAChangedConfigurationThatTheNextRenderUses() {
        val status = place(StatusWidgetProvider::class.java, 31)
        update(StatusWidgetProvider::class.java, status)
        assertEquals(View.VISIBLE, view(status, R.id.widget_extra).visibility)

        ComposeRobolectric.install()
        val controller = Robolectric.buildActivity(
            WidgetConfigurationActivity::class.java,
            Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, status),
        )
        try {
            val activity = controller.setup().get()
            settle()
            activity.click("Temperature")
            clickAnywhere("None")
            activity.click("Save")
            repeat(200) { if (!activity.isFinishing) { Thread.sleep(20); settle() } }
            assertTrue(activity.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        } finally {
            ComposeRobolectric.uninstall(controller)
        }
        assertEquals(WidgetStatusExtra.NONE, WidgetConfigurationStore(context).load(status, WidgetFamily.STATUS).statusExtra)
        drain()
        assertEquals(View.GONE, view(status, R.id.widget_extra).visibility)
    }

    @Test
    fun storeFallsBackToFamilyDefaultsAndRemapsRestoredIds() {
        val store = WidgetConfigurationStore(context)
        assertEquals(WidgetTapAction.HISTORY, store.load(41, WidgetFamily.TREND).tapAction)
        assertFalse(store.save(41, WidgetConfiguration(trendHours = 48)))
        val first = WidgetConfiguration(trendHours = 72)
        val second = WidgetConfiguration(trendHours = 168)
        assertTrue(store.save(41, first) && store.save(42, second))
        assertTrue(store.remap(intArrayOf(41, 42), intArrayOf(42, 41)))
        assertEquals(second, store.load(41, WidgetFamily.TREND))
        assertEquals(first, store.load(42, WidgetFamily.TREND))
        assertFalse(store.remap(intArrayOf(41, 41), intArrayOf(43, 44)))
    }
}
