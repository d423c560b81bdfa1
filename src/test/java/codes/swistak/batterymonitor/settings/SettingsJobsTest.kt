package codes.swistak.batterymonitor.settings

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import codes.swistak.batterymonitor.alarms.AlarmDatabase
import codes.swistak.batterymonitor.app.BatteryInfoActivity
import codes.swistak.batterymonitor.launcher.ComposeRobolectric
import codes.swistak.batterymonitor.launcher.allTexts
import codes.swistak.batterymonitor.launcher.attachedRoots
import codes.swistak.batterymonitor.launcher.descendants
import codes.swistak.batterymonitor.launcher.clickAnywhere
import codes.swistak.batterymonitor.launcher.settle
import codes.swistak.batterymonitor.settings.migration.SettingsMigrationManager
import codes.swistak.batterymonitor.ui.help.helpSections
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import java.io.ByteArrayOutputStream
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

/** One test per job (J6 settings, J8 help), each through the program's own entry points. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class SettingsJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = app.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)
    private var controller: ActivityController<BatteryInfoActivity>? = null

    @Before
    fun noStartupDialogs() {
        app.getSharedPreferences("sp_store_main", Context.MODE_PRIVATE).edit()
            .putBoolean("first_run", false).putLong("last_acknowledged_version_code", Long.MAX_VALUE).commit()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        ComposeRobolectric.install()
    }

    @After
    fun tearDown() = ComposeRobolectric.uninstall(controller)

    private fun open(section: String, detail: String?): BatteryInfoActivity {
        val intent = Intent(app, BatteryInfoActivity::class.java)
            .putExtra("codes.swistak.batterymonitor.EXTRA_SECTION", section)
            .putExtra("codes.swistak.batterymonitor.EXTRA_DETAIL", detail)
        controller = Robolectric.buildActivity(BatteryInfoActivity::class.java, intent).setup()
        settle(300)
        return controller!!.get()
    }

    /** Settles until [done], letting the settings operations finish on their worker thread. */
    private fun awaitUntil(done: () -> Boolean) {
        repeat(200) {
            if (done()) return
            Thread.sleep(10)
            settle(300)
        }
        throw AssertionError("operation did not finish")
    }

    @Test
    fun changesAChoiceInItsCategoryAndResetsToDefaults() {
        open("settings", "settings:general")
        clickAnywhere("Temperature unit", 300)
        clickAnywhere("Fahrenheit (°F)", 300)
        assertEquals("fahrenheit", preferences.getString("temperature_unit", null))
        assertTrue(allTexts().flatten().any { "Fahrenheit (°F)" in it })

        val fragment = controller!!.get().supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
        fragment.openDetail("settings:backup")
        settle(300)
        clickAnywhere("Reset settings", 300)
        clickAnywhere("OK", 300)
        awaitUntil { !preferences.contains("temperature_unit") }
    }

    @Test
    fun boundedNumberRefusesValuesOutsideItsRange() {
        open("settings", "settings:estimates")
        clickAnywhere("Discharging target", 300)
        fun type(text: String) {
            val field = attachedRoots().reversed().flatMap { it.semanticsOwner.unmergedRootSemanticsNode.descendants() }
                .first { SemanticsActions.SetText in it.config }
            field.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
            settle(300)
        }
        type("150")
        assertTrue(allTexts().flatten().toString(), "Allowed range: 0 to 99" in allTexts().flatten())
        clickAnywhere("OK", 300)
        assertFalse(preferences.contains("discharging_target"))
        type("15")
        clickAnywhere("OK", 300)
        assertEquals(15, preferences.getInt("discharging_target", 0))
    }

    @Test
    fun generalBackupRestoresSettingsAndAlarmsOnAFreshInstall() {
        preferences.edit().putString("temperature_unit", "fahrenheit").putInt("custom_charging_target", 70)
            .putStringSet("vital_signs_content", setOf("voltage", "power"))
            .putString("vital_signs_order", VitalSignsOrder.serialize(listOf("power", "voltage"))).commit()
        AlarmDatabase(app).run {
            addAlarm(type = "charge_rises", threshold = "85")
            close()
        }
        val archive = ByteArrayOutputStream().also { GeneralBackup.write(app, preferences, it) }.toByteArray()

        // A fresh install: nothing stored, no alarms.
        preferences.edit().clear().commit()
        app.deleteDatabase("alarms.db").also { AlarmDatabase(app).close() }
        val file = File(app.cacheDir, "backup.zip").apply { writeBytes(archive) }
        val preview = GeneralBackup.preview(app, GeneralBackup.read(file, File(app.cacheDir, "backup.logs")))
        assertEquals(setOf(GeneralBackupArea.SETTINGS, GeneralBackupArea.ALARMS), preview.available - GeneralBackupArea.DEVICE_DATA)
        GeneralBackup.restore(app, preferences, preview, setOf(GeneralBackupArea.SETTINGS, GeneralBackupArea.ALARMS))

        assertEquals("fahrenheit", preferences.getString("temperature_unit", null))
        assertEquals(70, preferences.getInt("custom_charging_target", 0))
        assertEquals(setOf("voltage", "power"), preferences.getStringSet("vital_signs_content", null))
        assertEquals(listOf("power", "voltage"), VitalSignsOrder.parse(preferences.getString("vital_signs_order", null)).take(2))
        val rules = AlarmDatabase(app).run { snapshot.rules.also { close() } }
        assertEquals(listOf("charge_rises" to "85"), rules.map { it.type to it.threshold })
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
        SettingsMigrationManager.migrate(preferences)

        assertEquals("-1000", preferences.getString("battery_current_multiplier", null))
        assertTrue(preferences.getBoolean("prefer_average_battery_current", false))
        assertEquals(SettingsContract.DEFAULT_VITAL_SIGNS_CONTENT + "current", preferences.getStringSet("vital_signs_content", null))
        assertEquals(setOf("percentage", "temperature"), preferences.getStringSet("chip_content", null))
        assertFalse(preferences.contains("current_hack_multiplier") || preferences.contains("display_current_in_notification"))

        // Done steps do not run again.
        preferences.edit().putStringSet("chip_content", setOf("voltage")).commit()
        SettingsMigrationManager.migrate(preferences)
        assertEquals(setOf("voltage"), preferences.getStringSet("chip_content", null))
    }

    @Test
    fun helpActivityOpensTheTopicOfItsPreferenceScreen() {
        Robolectric.buildActivity(
            SettingsHelpActivity::class.java,
            Intent(app, SettingsHelpActivity::class.java).putExtra("codes.swistak.batterymonitor.PrefScreen", "notification_settings"),
        ).setup()
        val forwarded = shadowOf(app).nextStartedActivity
        assertEquals("help", forwarded.getStringExtra("codes.swistak.batterymonitor.EXTRA_SECTION"))
        assertEquals("help:notification_settings", forwarded.getStringExtra("codes.swistak.batterymonitor.EXTRA_DETAIL"))

        open("help", forwarded.getStringExtra("codes.swistak.batterymonitor.EXTRA_DETAIL"))
        val texts = allTexts().flatten()
        assertTrue(texts.toString(), "Notification channels" in texts && "Status notification" in texts)
        // Without a topic the general help shows.
        assertEquals(codes.swistak.batterymonitor.R.string.help_cat_version, helpSections(null, 35, null).first().titleResource)
    }
}
