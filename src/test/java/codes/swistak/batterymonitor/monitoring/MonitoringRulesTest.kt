/*
 * Robolectric unit tests that call the monitoring rules directly, without starting the service.
 * They cover which system broadcasts restart monitoring, how a battery-changed broadcast is merged
 * with a privileged reading, how the predictor turns timed level changes into an estimate and a
 * learned rate, and how the status notification text follows the stored content settings. The
 * first and last tests write to the default preferences file that the tested code reads. Later
 * assertions in those tests therefore see the values that earlier lines stored.
 */
package codes.swistak.batterymonitor.monitoring

import android.content.Context
import android.content.Intent
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.monitoring.notifications.RemainingTimeMessage
import codes.swistak.batterymonitor.settings.LongDurationFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MonitoringRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * This is the app's default preferences file, so the edits made here change what the
     * monitoring and notification code read.
     */
    private val preferences = context.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)

    @Test
    fun bootAndPackageReplaceFollowAutostartAndTheStoredWish() {
        val boot = Intent.ACTION_BOOT_COMPLETED
        val replaced = Intent.ACTION_MY_PACKAGE_REPLACED
        // The decision takes the action, the autostart setting and the stored wish. With boot,
        // "always" starts even without the wish, "auto" follows the wish and "never" refuses it. A
        // package replace follows the wish even under "never", and screen-on is refused even with
        // "always" and the wish set.
        assertTrue(shouldStartMonitoringAfterSystemEvent(boot, "always", false))
        assertTrue(shouldStartMonitoringAfterSystemEvent(boot, "auto", true))
        assertFalse(shouldStartMonitoringAfterSystemEvent(boot, "auto", false))
        assertFalse(shouldStartMonitoringAfterSystemEvent(boot, "never", true))
        assertTrue(shouldStartMonitoringAfterSystemEvent(replaced, "never", true))
        assertFalse(shouldStartMonitoringAfterSystemEvent(Intent.ACTION_SCREEN_ON, "always", true))

        MonitoringDesiredState.write(context, true)
        assertTrue(MonitoringDesiredState.read(context))
        // A boot re-decides the stored wish with the autostart setting.
        preferences.edit().putString("autostart", "never").commit()
        // Under "never" the boot decision is false, and the watchdog then no longer treats the
        // service as desired, although the wish was written as true just before.
        assertFalse(MonitoringDesiredState.afterSystemEvent(context, boot))
        assertFalse(BackgroundServiceWatchdog.isServiceDesired(context))
        // A session is encoded, byte 8 is overwritten with 2, and decode must return null, so such
        // a stored record is refused rather than read.
        assertNull(MonitoringDesiredState.decode(MonitoringDesiredState.encode(MonitoringDesiredState.Session(true, 3)).also { it[8] = 2 }))
    }

    @Test
    fun implausibleBroadcastFieldsAreReplacedByThePrivilegedReading() {
        // A level of 150 on a scale of 100 and a voltage of 3,900,000 are implausible. The
        // reading's 77 and 3890 replace them, while the plausible temperature 300 stays from the
        // broadcast even though the reading carries 310.
        val fields = mapOf("level" to 150, "scale" to 100, "status" to 2, "health" to 2, "plugged" to 1, "temperature" to 300, "voltage" to 3_900_000)
        val time = BatteryMeasurementTime(1_000L, 10L)
        val reading = PrivilegedBatteryReading(
            percent = 77, status = null, health = null, plugged = null, temperatureTenthsC = 310, voltageMillivolts = 3890,
            remainingChargeUah = null, currentNowUa = null, currentAverageUa = null,
            fieldSources = mapOf("level" to "dumpsys / level", "voltage" to "sysfs / voltage_now"),
            fieldMeasurementTimes = mapOf("voltage" to BatteryMeasurementTime(900L, 9L)),
        )
        val info = BatteryInfo.fromBroadcast(fields, reading, time)!!
        assertEquals(77, info.percent)
        assertEquals(3890, info.voltage)
        assertEquals(300, info.temperature)
        // Replaced fields take their source labels and, where given, their measurement times from
        // the reading.
        assertEquals("sysfs / voltage_now", info.fieldSources["voltage"])
        assertEquals("dumpsys / level", info.fieldSources["level"])
        assertEquals(BatteryMeasurementTime(900L, 9L), info.fieldMeasurementTimes["voltage"])
        // Without a reading the level cannot be used, and unplugged means status 0.
        assertNull(BatteryInfo.fromBroadcast(fields, null, time))
        // A level of 50 out of 100 is plausible, so no reading is needed, and with plugged 0 the
        // status becomes 0.
        assertEquals(0, BatteryInfo.fromBroadcast(fields + ("level" to 50) + ("plugged" to 0), null, time)!!.status)
    }

    @Test
    fun predictorEstimatesFromLevelChangesAndLearnsTheLongTermRate() {
        val predictor = BatteryPredictor(null)
        // Status 3 at 80% at time 0 opens the discharging session.
        predictor.update(3, 80, 0L)
        // The first change of a session is partial; later ones give 60 s per point.
        predictor.update(3, 79, 30_000L)
        // This update returns true once the first full interval (79 to 78 in 60 s) has been seen.
        assertTrue(predictor.update(3, 78, 90_000L))
        predictor.update(3, 77, 150_000L)
        val prediction = predictor.predict(-1, 3, 77, 17, 150_000L)
        assertEquals(BatteryInfo.Prediction.PREDICTED, prediction.whatHappened)
        // Since the status change: 150 s for 3 points, 60 points to go, 50 min.
        assertEquals(BatteryInfo.RelativeTime(0, 0, 50), prediction.lastRTime)
        // The learned long-term rate is 60,000 ms per point, taken from the full intervals 79→78
        // and 78→77, with the partial first change left out.
        assertEquals(60_000.0, predictor.storedState.dischargingMsPerPoint, 0.1)
        // Sensitive: the last five minutes, 60 s per point, one hour to go.
        assertEquals(BatteryInfo.RelativeTime(0, 1, 0), predictor.predict(-4, 3, 77, 17, 150_000L).lastRTime)
        // Plugging in starts a new session with no charging data yet.
        predictor.update(2, 77, 160_000L)
        // Charging toward 80 from 77 with no charging interval yet gives NONE rather than a
        // guessed time.
        assertEquals(BatteryInfo.Prediction.NONE, predictor.predict(-1, 2, 77, 80, 170_000L).whatHappened)
        // A charging target of 70 at 77% is already passed, so targetReached is set even without
        // data.
        assertTrue(predictor.predict(-1, 2, 77, 70, 170_000L).targetReached)
    }

    @Test
    fun notificationLinesFollowTheContentSettings() {
        val info = BatteryInfo(64, 3, 2, 0, 301, 3950, emptyMap(), emptyMap())
        val prediction = BatteryInfo.Prediction(BatteryInfo.Prediction.PREDICTED, 0, false, BatteryInfo.RelativeTime(0, 2, 30))
        // The last two values are 0 and three hours in milliseconds, and the title below shows a
        // three-hour status duration.
        val values = StatusNotificationText.Values(info, prediction, null, null, 0L, 3 * 3_600_000L)
        preferences.edit()
            .putString("top_line", "status")
            .putString("bottom_line", "time_remaining")
            .putStringSet("vital_signs_content", setOf("voltage", "health"))
            .putBoolean("expanded_notification_details", false)
            .commit()
        // The "status" top line is the percentage, a middle dot, then the plural hours string
        // filled with the count and the discharging label.
        val content = StatusNotificationText.content(context.resources, preferences, values)
        assertEquals("64% · " + context.resources.getQuantityString(R.plurals.notification_status_duration_hours, 3)
            .format(3, context.getString(R.string.status_discharging)), content.title)
        // The "time_remaining" bottom line is built from the predicted 2 h 30 min, so its text
        // holds a "2".
        assertTrue(content.text, content.text.contains("2"))
        // Whole hours read as hours alone.
        assertEquals("2 hours until empty", RemainingTimeMessage.format(context.resources, 0, 2, 0, false, LongDurationFormat.HOURS_AND_MINUTES, "normal", false))
        // With expanded details off, no expanded text is built.
        assertNull(content.expanded)
        // Without an "icon_content" setting, the icon shows the percentage.
        assertEquals("64%", StatusNotificationText.iconText(context.resources, preferences, values))
        preferences.edit().putString("icon_content", "voltage").putBoolean("show_icon_unit", false).commit()
        // The voltage 3950 mV is shown as 3.95 V without its unit; the replace accepts locales
        // that write a decimal comma.
        assertEquals("3.95", StatusNotificationText.iconText(context.resources, preferences, values).replace(',', '.'))

        preferences.edit().putString("top_line", "vital_signs").putBoolean("expanded_notification_details", true).commit()
        val expanded = StatusNotificationText.content(context.resources, preferences, values)
        // The vital-signs title joins the chosen signs with " / " and puts a non-breaking space
        // before the unit. The regex only evens out the decimal separator.
        assertEquals("Good / 3.95\u00a0V", expanded.title.replace(Regex("3[.,]95"), "3.95"))
        // Turning expanded details on yields a multi-line body with at least four lines.
        assertTrue(expanded.expanded!!.lines().size >= 4)
    }
}
