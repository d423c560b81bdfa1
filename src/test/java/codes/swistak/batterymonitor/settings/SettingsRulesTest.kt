/*
 * Robolectric tests of the settings rules beneath the screens: backup import per schema version,
 * forwarding of legacy settings screens, snapshots, catalog visibility, content-order parsing, and
 * the licence list. The restore helper wraps a settings object and a version into a backup JSON,
 * lets SettingsBackupFile.restore fill an editor, and commits it. Each successful call therefore
 * replaces the stored settings. The licence test reads pom.xml and the stubs directory relative to
 * the working directory.
 */
package codes.swistak.batterymonitor.settings

import android.content.Context
import android.content.Intent
import codes.swistak.batterymonitor.settings.backup.SettingsBackupFile
import codes.swistak.batterymonitor.ui.help.licenseComponents
import codes.swistak.batterymonitor.ui.settings.SettingCatalog
import codes.swistak.batterymonitor.ui.settings.SettingsCategory
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the settings jobs rest on: importers of each schema version, forwarding, snapshots, visibility. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = app.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)

    private fun restore(version: Int, settings: String) {
        val editor = preferences.edit()
        SettingsBackupFile.restore(editor, JSONObject().put("version", version).put("settings", JSONObject(settings)))
        // The commit is reached only when restore returns, so an import that throws leaves the
        // store as it was.
        editor.commit()
    }

    @Test
    fun importersConvertEachSchemaVersion() {
        // These values are seeded so the test can show that the import drops settings the file
        // lacks.
        preferences.edit().putString("temperature_unit", "fahrenheit").putString("top_line", "status").commit()
        restore(
            1,
            """{"current_hack_multiplier":"1000","prefer_current_avg_in_vital_stats":false,
               "prefer_current_avg_in_main_window":true,"convert_to_fahrenheit":false,"chip_content":"temperature",
               "status_duration_in_vital_signs":true,"enable_logging":false,"unknown":"x"}""",
        )
        assertEquals("1000", preferences.getString("battery_current_multiplier", null))
        assertTrue(preferences.getBoolean("prefer_average_battery_current", false))
        // Version 1's "convert_to_fahrenheit" false becomes temperature_unit "celsius".
        assertEquals("celsius", preferences.getString("temperature_unit", null))
        // A single chip_content string becomes a one-element set.
        assertEquals(setOf("temperature"), preferences.getStringSet("chip_content", null))
        // "status_duration_in_vital_signs" true adds "status_duration" to the default vital-signs
        // set.
        assertEquals(SettingsContract.DEFAULT_VITAL_SIGNS_CONTENT + "status_duration", preferences.getStringSet("vital_signs_content", null))
        assertFalse(preferences.getBoolean("enable_logging", true))
        // The import replaces the settings: what the file lacks is back to its default.
        listOf("unknown", "convert_to_fahrenheit", "top_line", "status_duration_in_vital_signs").forEach { assertFalse(it, preferences.contains(it)) }

        // Version 3 stores each item as its own boolean and order key, and the importer folds
        // these into sets and an ordered list.
        restore(
            3,
            """{"vital_signs_health":false,"vital_signs_current":true,"chip_content_percentage":false,"chip_content_voltage":true,
               "chip_content_percentage_order":1,"chip_content_temperature_order":0,"use_privileged_battery_current":true,
               "convert_to_fahrenheit":true}""",
        )
        assertEquals(setOf("temperature", "voltage", "current"), preferences.getStringSet("vital_signs_content", null))
        assertEquals(setOf("voltage"), preferences.getStringSet("chip_content", null))
        // Temperature (order 0) and percentage (order 1) lead, and the remaining items follow in
        // their default order.
        assertEquals(
            listOf("temperature", "percentage", "voltage", "current", "charge", "power"),
            ChipContentOrder.parse(preferences.getString("chip_content_order", null)),
        )
        // The old privileged-current flag is carried over as "use_privileged_access".
        assertTrue(preferences.getBoolean("use_privileged_access", false))
        assertEquals("fahrenheit", preferences.getString("temperature_unit", null))

        // Two items on one position make the order unusable, so the default order is stored.
        restore(4, """{"vital_signs_health_order":1,"custom_charging_target":65}""")
        assertEquals(SettingsContract.ALL_VITAL_SIGNS_CONTENT, VitalSignsOrder.parse(preferences.getString("vital_signs_order", null)))
        assertEquals(65, preferences.getInt("custom_charging_target", 0))

        // A string where a number is expected fails the import with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { restore(4, """{"custom_charging_target":"65"}""") }
        // Version 9 has no importer, so it is refused.
        assertThrows(IllegalArgumentException::class.java) { restore(9, "{}") }
    }

    @Test
    fun legacySettingsScreensForwardToTheirSections() {
        // Builds the legacy SettingsActivity with a screen name and returns the intent it started.
        fun forward(prefScreen: String?): Intent {
            Robolectric.buildActivity(
                SettingsActivity::class.java,
                Intent(app, SettingsActivity::class.java).putExtra("codes.swistak.batterymonitor.PrefScreen", prefScreen),
            ).setup()
            return shadowOf(app).nextStartedActivity
        }
        assertEquals("settings:notifications", forward("notification_settings").getStringExtra("codes.swistak.batterymonitor.EXTRA_DETAIL"))
        forward("diagnostics_settings").let {
            assertEquals("diagnostics", it.getStringExtra("codes.swistak.batterymonitor.EXTRA_SECTION"))
            assertEquals("monitor", it.getStringExtra("codes.swistak.batterymonitor.EXTRA_DETAIL"))
        }
        // An unknown screen still forwards, but with no detail.
        assertNull(forward("no_such_screen").getStringExtra("codes.swistak.batterymonitor.EXTRA_DETAIL"))
        // Every category survives the round trip from legacy key to category to route and back.
        SettingsCategory.entries.forEach { assertEquals(it, SettingsCategory.fromRoute(SettingsCategory.fromLegacy(it.legacyKey)!!.route)) }
    }

    @Test
    fun snapshotCarriesEveryTypeAndDropsWhatItLacks() {
        // One value of each preference type shows that capture keeps all of them.
        preferences.edit().putBoolean("b", true).putInt("i", 3).putLong("l", 4L).putFloat("f", 0.5f)
            .putString("s", "x").putStringSet("set", setOf("a", "b")).commit()
        val expected = preferences.all.toMap()
        val snapshot = SettingsSnapshot.capture(preferences)
        preferences.edit().putString("extra", "y").putInt("i", 9).commit()

        // apply returns true and restores the store exactly: "extra" is removed and "i" goes back
        // to 3.
        assertTrue(SettingsSnapshot.apply(preferences, snapshot))
        assertEquals(expected, preferences.all)
    }

    @Test
    fun catalogShowsOnlyWhatTheDeviceAndModeUse() {
        // chip_content is hidden at 35 and shown at 36.
        assertFalse(SettingCatalog.isVisible("chip_content", 35, null))
        assertTrue(SettingCatalog.isVisible("chip_content", 36, null))
        // The custom charging target is hidden while the mode is "automatic".
        assertFalse(SettingCatalog.isVisible("custom_charging_target", 35, "automatic"))

        preferences.edit().putString("charging_target_mode", "custom").putString("prediction_type", "-1").commit()
        val rows = SettingCatalog.categoryRows(app.resources, preferences, SettingsCategory.TIME_ESTIMATES, 35)
        // Because the mode is "custom", the custom target row appears between the mode and the
        // discharging target.
        assertEquals(listOf("prediction_type", "charging_target_mode", "custom_charging_target", "discharging_target"), rows.map { it.key })
        // Prediction type "-1" is labelled as the predictor since the last status change.
        assertEquals(app.getString(codes.swistak.batterymonitor.R.string.predictor_since_status_change), rows.first().valueLabel)
        // The unset custom charging target shows 80.
        assertEquals(80, rows[2].value)
    }

    @Test
    fun contentOrderKeepsKnownItemsOnceAndAppendsTheRest() {
        // The duplicate and the unknown item are dropped, and the missing items are appended in
        // default order.
        assertEquals(
            listOf("voltage", "percentage", "temperature", "current", "charge", "power"),
            ChipContentOrder.parse(ChipContentOrder.serialize(listOf("voltage", "bogus", "voltage"))),
        )
        // Text that is not JSON parses to the full default order.
        assertEquals(SettingsContract.ALL_CHIP_CONTENT, ChipContentOrder.parse("not json"))
    }

    @Test
    fun licenceListNamesEveryLibraryOfTheBuild() {
        val components = licenseComponents()
        val pom = File("pom.xml").readText()
        // Only the dependencies between the "Android libraries" comment and the END-ANDROID-DEPS
        // marker are checked, each written on one line as groupId, artifactId, version.
        val libraries = pom.substring(pom.indexOf("<!-- Android libraries"), pom.indexOf("END-ANDROID-DEPS"))
        Regex("<groupId>([^<]+)</groupId><artifactId>([^<]+)</artifactId><version>([^<]+)</version>").findAll(libraries).forEach {
            val (group, artifact, version) = it.destructured
            // An artifact is named itself or by its common form (ui for ui-android), or its whole group is.
            val names = setOf("$group:$artifact", "$group:${artifact.removeSuffix("-android").removeSuffix("-jvm")}")
            // A component matches by its exact or suffix-stripped coordinate (group:ui for
            // ui-android). Failing that, a component naming the whole group is used.
            val component = components.firstOrNull { it.files.any(names::contains) } ?: components.firstOrNull { group in it.files }
            // The failure message names the exact coordinate, and the listed version must equal
            // the pom's.
            assertEquals(names.first(), version, component?.version)
        }
        // The stand-ins in stubs/ are listed by their package.
        File("stubs").walk().filter { it.extension == "java" || it.extension == "kt" }.forEach { file ->
            val pkg = file.parentFile.relativeTo(File("stubs")).path.replace(File.separatorChar, '.')
            // Each directory is turned into a dotted package, and some component must list a
            // prefix of it.
            assertTrue(pkg, components.any { component -> component.files.any { pkg.startsWith(it) } })
        }
    }
}
