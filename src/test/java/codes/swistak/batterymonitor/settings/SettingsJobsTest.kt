/*
 * End-to-end Robolectric tests that drive the main activity on a 411 by 1400 dp screen through
 * text-matching clicks and typed input. They then check what the app stored or sent: preferences,
 * alarm and log databases, scheduled alarms, toasts, broadcasts and notifications. Each test opens
 * its section through the shared openSection helper and keeps the controller in a field. Before
 * each test, the startup dialogs are skipped and the Compose helper is installed. Afterwards the
 * helper is uninstalled with that controller, any started service is destroyed, and a no-op task
 * is waited on so that background writes do not reach the next test.
 */
package codes.swistak.batterymonitor.settings

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import codes.swistak.batterymonitor.alarms.AlarmDatabase
import codes.swistak.batterymonitor.app.BatteryInfoActivity
import codes.swistak.batterymonitor.batteryChanged
import codes.swistak.batterymonitor.chooseDocument
import codes.swistak.batterymonitor.launcher.ComposeRobolectric
import codes.swistak.batterymonitor.launcher.allTexts
import codes.swistak.batterymonitor.launcher.clickAnywhere
import codes.swistak.batterymonitor.launcher.settle
import codes.swistak.batterymonitor.logs.LogDatabase
import codes.swistak.batterymonitor.logs.LogRecord
import codes.swistak.batterymonitor.monitoring.BatteryInfoService
import codes.swistak.batterymonitor.monitoring.MonitoringDesiredState
import codes.swistak.batterymonitor.openSection
import codes.swistak.batterymonitor.settings.migration.SettingsMigrationManager
import codes.swistak.batterymonitor.skipStartupDialogs
import codes.swistak.batterymonitor.typeText
import codes.swistak.batterymonitor.ui.help.helpSections
import codes.swistak.batterymonitor.ui.navigation.SectionOwner
import codes.swistak.batterymonitor.waitUntil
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** One test per job (settings, help), each through the program's own entry points. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class SettingsJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the default preferences file, the one the settings screens write and the monitor
     * reads.
     */
    private val preferences = app.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)
    /**
     * Both controllers stay null unless a test creates them; tearDown accepts either state.
     */
    private var controller: ActivityController<BatteryInfoActivity>? = null
    private var service: ServiceController<BatteryInfoService>? = null

    @Before
    fun noStartupDialogs() {
        skipStartupDialogs()
        // The Compose helper has to be installed before any activity is built by open.
        ComposeRobolectric.install()
    }

    @After
    fun tearDown() {
        ComposeRobolectric.uninstall(controller)
        service?.destroy()
        // The get blocks until the empty task has run on the monitor's persistence executor, so
        // pending persistence work is not left running into the next test.
        BatteryInfoService.monitoringPersistence.submit {}.get()
    }

    /**
     * Keeps the controller for tearDown and lets the UI settle before the activity is used.
     */
    private fun open(section: String, detail: String?): BatteryInfoActivity {
        controller = openSection(section, detail)
        settle(300)
        return controller!!.get()
    }

    @Test
    fun changesAChoiceInItsCategoryAndResetsToDefaults() {
        // A monitored battery at 31.5 °C.
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(batteryChanged(57))
        // The stored wish is written before the service starts, so its start command begins
        // monitoring.
        MonitoringDesiredState.write(app, true)
        service = Robolectric.buildService(BatteryInfoService::class.java).create().startCommand(0, 1)
        // The broadcast's level of 57 must appear in the repository before the UI is checked, or
        // the current section would have no reading to convert.
        waitUntil("the monitor's reading") { BatteryInfoService.monitoringRepository.state.value.snapshot?.levelPercent == 57 }

        val activity = open("settings", "settings:general")
        clickAnywhere("Temperature unit", 300)
        clickAnywhere("Fahrenheit (°F)", 300)
        // The choice is stored as its key value "fahrenheit", not as the label shown.
        assertEquals("fahrenheit", preferences.getString("temperature_unit", null))
        assertTrue(allTexts().flatten().any { "Fahrenheit (°F)" in it })
        // The change reaches the widgets' settings, the status notification and the current section.
        assertEquals(
            "fahrenheit",
            shadowOf(app).broadcastIntents.last { it.hasExtra("widget_settings") }.getBundleExtra("widget_settings")!!.getString("temperature_unit"),
        )
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification updates asynchronously, so its "android.text" extra is polled until it
        // shows the new unit.
        waitUntil("the °F notification") { notifications.allNotifications.any { "°F" in it.extras.getCharSequence("android.text").toString() } }
        activity.selectSection(SectionOwner.CURRENT)
        // 31.5 °C × 9/5 + 32 = 88.7 °F, written with a non-breaking space before the unit.
        waitUntil("the °F current section") { "88.7\u00A0°F" in allTexts().flatten() }

        activity.selectSection(SectionOwner.SETTINGS)
        settle(300)
        // Exactly one SettingsFragment must be attached; single() fails otherwise.
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
        fragment.openDetail("settings:backup")
        settle(300)
        clickAnywhere("Reset settings", 300)
        clickAnywhere("OK", 300)
        // The reset removes the key rather than writing the default value.
        waitUntil("the reset") { !preferences.contains("temperature_unit") }
    }

    @Test
    fun boundedNumberRefusesValuesOutsideItsRange() {
        open("settings", "settings:estimates")
        clickAnywhere("Discharging target", 300)
        // 150 lies outside 0 to 99, so the dialog shows the allowed range.
        typeText("150")
        assertTrue(allTexts().flatten().toString(), "Allowed range: 0 to 99" in allTexts().flatten())
        clickAnywhere("OK", 300)
        // OK with an out-of-range value stores nothing and keeps the dialog open for the next
        // entry.
        assertFalse(preferences.contains("discharging_target"))
        typeText("15")
        clickAnywhere("OK", 300)
        assertEquals(15, preferences.getInt("discharging_target", 0))

        // A choice without a typed-in value is stored like the others, and shows the custom target.
        clickAnywhere("Charging target", 300)
        clickAnywhere("Custom target", 300)
        // Picking a mode stores its string value at once, with no typed number.
        assertEquals("custom", preferences.getString("charging_target_mode", null))
        clickAnywhere("Custom charging target", 300)
        typeText("85")
        clickAnywhere("OK", 300)
        assertEquals(85, preferences.getInt("custom_charging_target", 0))
        // The shown target comes from the custom value once the mode is "custom".
        waitUntil("the resolved target") { allTexts().flatten().any { "Target: 85%" in it } }
    }

    @Test
    fun generalBackupExportedOnTheScreenRestoresEverythingOnAFreshInstall() {
        // The store is seeded with non-default settings, a custom vital-signs order, one alarm
        // rule and a log record from a minute ago, so each part of the backup has content.
        preferences.edit().putString("temperature_unit", "fahrenheit").putInt("custom_charging_target", 70)
            .putStringSet("vital_signs_content", setOf("voltage", "power"))
            .putString("vital_signs_order", VitalSignsOrder.serialize(listOf("power", "voltage"))).commit()
        AlarmDatabase(app).run {
            addAlarm(type = "charge_rises", threshold = "85")
            close()
        }
        LogDatabase(app).use { it.addLogs(sequenceOf(LogRecord(2, 50, System.currentTimeMillis() - 60_000L, 250, 4_000))) }
        open("settings", "settings:backup")
        val file = File(app.cacheDir, "backup.zip").apply { createNewFile() }
        clickAnywhere("Export general backup", 300)
        // chooseDocument answers the document picker with this cache file as the export target.
        chooseDocument(controller!!.get(), file)
        waitUntil("the saved backup") { ShadowToast.getTextOfLatestToast() == "Backup saved." }

        // A fresh install: nothing stored, no alarms, no history.
        preferences.edit().clear().commit()
        // Deleting both databases makes the restore rebuild the alarms and the history from the
        // file.
        listOf("alarms.db", "logs.db").forEach(app::deleteDatabase)
        clickAnywhere("Import general backup", 300)
        chooseDocument(controller!!.get(), file)
        waitUntil("the restore dialog") { "Restore" in allTexts().flatten() }
        // The restore dialog lists the three parts that the backup holds.
        assertTrue(allTexts().flatten().containsAll(listOf("Settings", "Alarms", "Device data")))
        clickAnywhere("Restore", 300)
        waitUntil("the restored backup") { ShadowToast.getTextOfLatestToast() == "Backup restored." }

        assertEquals("fahrenheit", preferences.getString("temperature_unit", null))
        assertEquals(70, preferences.getInt("custom_charging_target", 0))
        assertEquals(setOf("voltage", "power"), preferences.getStringSet("vital_signs_content", null))
        // Only the first two items are compared, since parse also returns the items that were not
        // stored.
        assertEquals(listOf("power", "voltage"), VitalSignsOrder.parse(preferences.getString("vital_signs_order", null)).take(2))
        val rules = AlarmDatabase(app).run { snapshot.rules.also { close() } }
        assertEquals(listOf("charge_rises" to "85"), rules.map { it.type to it.threshold })
        // The history comes back with the single record's charge of 50.
        assertEquals(listOf(50), LogDatabase(app).use { it.readLogRecords { records -> records.map { it.charge }.toList() } })
    }

    @Test
    fun automaticLogExportStartsWithItsDocumentAndStopsWhenTurnedOff() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        open("settings", "settings:advanced")
        clickAnywhere("Automatic log export", 300)
        clickAnywhere("Export folder", 300)
        val file = File(app.cacheDir, "auto.csv").apply { createNewFile() }
        chooseDocument(controller!!.get(), file)
        // The chosen document's URI is stored as the export folder, and exactly one alarm is
        // scheduled for the export.
        assertEquals(Uri.fromFile(file).toString(), preferences.getString("auto_log_export_directory", null))
        assertEquals(1, alarms.scheduledAlarms.size)

        clickAnywhere("Turn off", 300)
        clickAnywhere("OK", 300)
        assertFalse(preferences.contains("auto_log_export_directory"))
        // Turning it off removes both the stored folder and the scheduled alarm.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun migratesLegacySettingsOnce() {
        // Settings stored by a version from before the migrations (the application start already
        // migrated the empty store of this test).
        preferences.edit().clear()
            .putString("current_hack_multiplier", "-1000")
            .putBoolean("display_current_in_vital_stats", true)
            .putBoolean("prefer_current_avg_in_main_window", true)
            .putString("chip_content", "switching")
            .commit()
        // The migration renames the current multiplier and average-current keys. It adds "current"
        // to the default vital signs and turns the old "switching" chip value into the
        // percentage-and-temperature set.
        SettingsMigrationManager.migrate(preferences)

        assertEquals("-1000", preferences.getString("battery_current_multiplier", null))
        assertTrue(preferences.getBoolean("prefer_average_battery_current", false))
        assertEquals(SettingsContract.DEFAULT_VITAL_SIGNS_CONTENT + "current", preferences.getStringSet("vital_signs_content", null))
        assertEquals(setOf("percentage", "temperature"), preferences.getStringSet("chip_content", null))
        // Old keys are gone, and no notification flag is created from them.
        assertFalse(preferences.contains("current_hack_multiplier") || preferences.contains("display_current_in_notification"))

        // Done steps do not run again.
        preferences.edit().putStringSet("chip_content", setOf("voltage")).commit()
        // A value written after the migration survives a second run, because completed steps are
        // skipped.
        SettingsMigrationManager.migrate(preferences)
        assertEquals(setOf("voltage"), preferences.getStringSet("chip_content", null))
    }

    @Test
    fun helpActivityOpensTheTopicOfItsPreferenceScreen() {
        Robolectric.buildActivity(
            SettingsHelpActivity::class.java,
            Intent(app, SettingsHelpActivity::class.java).putExtra("codes.swistak.batterymonitor.PrefScreen", "notification_settings"),
        ).setup()
        // The help activity hands its screen name on to the main activity as section "help" with
        // detail "help:" plus the screen name.
        val forwarded = shadowOf(app).nextStartedActivity
        assertEquals("help", forwarded.getStringExtra("codes.swistak.batterymonitor.EXTRA_SECTION"))
        assertEquals("help:notification_settings", forwarded.getStringExtra("codes.swistak.batterymonitor.EXTRA_DETAIL"))

        open("help", forwarded.getStringExtra("codes.swistak.batterymonitor.EXTRA_DETAIL"))
        val texts = allTexts().flatten()
        // The opened topic shows its own entries.
        assertTrue(texts.toString(), "Notification channels" in texts && "Status notification" in texts)
        // Without a topic the general help shows.
        assertEquals(codes.swistak.batterymonitor.R.string.help_cat_version, helpSections(null, 35, null).first().titleResource)
    }
}
