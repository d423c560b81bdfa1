package codes.swistak.batterymonitor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import android.os.PowerManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import codes.swistak.batterymonitor.app.BatteryInfoActivity
import codes.swistak.batterymonitor.launcher.allTexts
import codes.swistak.batterymonitor.launcher.attachedRoots
import codes.swistak.batterymonitor.launcher.descendants
import codes.swistak.batterymonitor.launcher.settle
import codes.swistak.batterymonitor.monitoring.BatteryInfoService
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Setup shared by the tests that open the app, start the monitor or answer its pickers.

/** Not a first run, changelog seen, battery optimization off: the app opens without startup dialogs. */
fun skipStartupDialogs() {
    val app = RuntimeEnvironment.getApplication()
    app.getSharedPreferences("sp_store_main", Context.MODE_PRIVATE).edit()
        .putBoolean("first_run", false).putLong("last_acknowledged_version_code", Long.MAX_VALUE).commit()
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
}

/** Opens the app on [section] (and its [detail]), as a shortcut, widget or notification tap does. */
fun openSection(section: String, detail: String? = null): ActivityController<BatteryInfoActivity> {
    val intent = Intent(RuntimeEnvironment.getApplication(), BatteryInfoActivity::class.java).putExtra(BatteryInfoActivity.EXTRA_SECTION, section)
    detail?.let { intent.putExtra(BatteryInfoActivity.EXTRA_DETAIL, it) }
    return Robolectric.buildActivity(BatteryInfoActivity::class.java, intent).setup()
}

/**
 * AndroidViewModelFactory keeps its first Application in a static field, which would hand view
 * models of later tests the application (and database) of an earlier one.
 */
fun forgetViewModelFactory() {
    val factory = ViewModelProvider.AndroidViewModelFactory::class.java
    factory.getMethod("access\$set_instance\$cp", factory).invoke(null, null)
}

/** A battery broadcast as the system sends it; a null extra is left out (a device that does not report it). */
fun batteryChanged(
    level: Int,
    status: Int = BatteryManager.BATTERY_STATUS_DISCHARGING,
    plugged: Int = 0,
    temperature: Int? = 315,
    voltage: Int? = 4123,
    health: Int? = BatteryManager.BATTERY_HEALTH_GOOD,
): Intent = Intent(Intent.ACTION_BATTERY_CHANGED)
    .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
    .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
    .apply {
        health?.let { putExtra(BatteryManager.EXTRA_HEALTH, it) }
        temperature?.let { putExtra(BatteryManager.EXTRA_TEMPERATURE, it) }
        voltage?.let { putExtra(BatteryManager.EXTRA_VOLTAGE, it) }
    }

/**
 * Settles until [condition] holds: view models query on background threads, the monitor works on
 * its persistence thread.
 */
fun waitUntil(what: String, seen: () -> Any? = { allTexts() }, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (true) {
        settle(300)
        BatteryInfoService.monitoringPersistence.submit {}.get()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what; seen: ${seen()}")
        Thread.sleep(20)
    }
}

/** Types [text] into the text field of the topmost window that has one. */
fun typeText(text: String) {
    val field = attachedRoots().reversed().flatMap { it.semanticsOwner.unmergedRootSemanticsNode.descendants() }
        .first { SemanticsActions.SetText in it.config }
    checkNotNull(field.config[SemanticsActions.SetText].action).invoke(AnnotatedString(text))
    settle(300)
}

/** Answers the document picker [activity] opened last with [file], as the user choosing it would; returns the picker's request. */
fun chooseDocument(activity: Activity, file: File): Intent {
    val picker = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "no document picker" }
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    settle(300)
    return picker.intent
}
