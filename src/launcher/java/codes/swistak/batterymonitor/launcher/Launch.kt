/*
 * The program's start command (not a test). Android is the app's host, and here Robolectric plays
 * Android: Launch.main runs one Robolectric run through JUnit, which creates the manifest's
 * Application (BatteryMonitorApplication) and then starts BatteryInfoActivity the way the launcher
 * does, with the EXTRA_SECTION / EXTRA_DETAIL given on the command line. The screen is settled in
 * bounded time (ComposeRobolectric), the texts of every window (the activity, and any startup
 * dialog on top of it) are printed, and a PNG of the window is written under target/launch/ where
 * Robolectric's native graphics load (x86_64; the pinned native runtime has no Arm library).
 *
 * As Android does, the launcher creates each service the app starts (startService /
 * startForegroundService, which Robolectric only records) and runs its start command, after the
 * start and after each click, and destroys a service that was stopped or stopped itself.
 *
 * usage: Launch [SECTION [DETAIL]]   SECTION: current, history, alarms, settings, diagnostics, help
 * (or the system properties launch.section / launch.detail). launch.click=LABEL[,LABEL...] clicks
 * those labels one after another (e.g. the startup dialogs' buttons) and prints the screen after
 * each; a system screen such a click opens is answered as a user leaving it would (permission
 * denied, settings page left). launch.battery=KEY=VALUE[,KEY=VALUE...] is the device's battery:
 * before the activity starts it becomes the sticky ACTION_BATTERY_CHANGED broadcast (level, scale
 * (default 100), status, plugged, health, temperature in tenths of a degree Celsius, voltage in mV,
 * present, technology) and the BatteryManager properties (current and currentAverage in µA,
 * chargeCounter in µAh, energyCounter in nWh, capacity in % (default the level)); status is
 * unknown|charging|discharging|not_charging|full, plugged none|ac|usb|wireless|dock, health
 * unknown|good|overheat|dead|over_voltage|failure|cold, or the BatteryManager numbers, e.g.
 * level=57,status=charging,plugged=ac,temperature=315,voltage=4123,current=1250000,chargeCounter=3000000,health=good.
 * Without it the device has no battery state. launch.qualifiers sets Robolectric's device (default
 * w411dp-h891dp-xhdpi, a phone); launch.out=DIR is where the PNG goes (default target/launch).
 */
package codes.swistak.batterymonitor.launcher

import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.BatteryManager
import android.os.Looper
import codes.swistak.batterymonitor.app.BatteryInfoActivity
import codes.swistak.batterymonitor.monitoring.BatteryInfoService
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import kotlin.system.exitProcess

object Launch {
    internal val nativeGraphics = System.getProperty("os.arch") in setOf("amd64", "x86_64")

    @JvmStatic
    fun main(args: Array<String>) {
        args.getOrNull(0)?.takeIf { it.isNotBlank() }?.let { System.setProperty("launch.section", it) }
        args.getOrNull(1)?.takeIf { it.isNotBlank() }?.let { System.setProperty("launch.detail", it) }
        val result = JUnitCore.runClasses(if (nativeGraphics) NativeLaunch::class.java else LegacyLaunch::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        System.out.flush()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** One start of the app; the subclasses only choose Robolectric's graphics mode. */
abstract class LaunchRun {
    @Test
    fun launch() {
        val section = System.getProperty("launch.section")?.takeIf { it.isNotBlank() }
        val detail = System.getProperty("launch.detail")?.takeIf { it.isNotBlank() }
        val clicks = System.getProperty("launch.click").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        RuntimeEnvironment.setQualifiers(System.getProperty("launch.qualifiers")?.takeIf { it.isNotBlank() } ?: "w411dp-h891dp-xhdpi")
        val application = RuntimeEnvironment.getApplication()
        println("application: ${application.javaClass.name}")
        System.getProperty("launch.battery")?.takeIf { it.isNotBlank() }?.let { setBattery(it) }
        val intent = Intent(application, BatteryInfoActivity::class.java)
            .setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
        section?.let { intent.putExtra(BatteryInfoActivity.EXTRA_SECTION, it) }
        detail?.let { intent.putExtra(BatteryInfoActivity.EXTRA_DETAIL, it) }
        println("activity: ${BatteryInfoActivity::class.java.name} section=${section ?: "(none)"} detail=${detail ?: "(none)"}")
        ComposeRobolectric.install()
        var controller: ActivityController<BatteryInfoActivity>? = null
        try {
            controller = Robolectric.buildActivity(BatteryInfoActivity::class.java, intent).setup()
            report("started, settled in ${step()} steps")
            for (label in clicks) {
                clickAnywhere(label, MAX_STEPS)
                report("after clicking '$label', settled in ${step()} steps")
                if (returnFromSystemScreen(controller)) report("back from the system screen, settled in ${step()} steps")
            }
            val activity = controller.get()
            println("section on screen: ${activity.selected.route}")
            writePng(activity, section ?: "current")
        } finally {
            ComposeRobolectric.uninstall(controller)
            services.values.forEach { it.destroy() }
        }
    }

    /** The battery of [spec] (see the usage above) as the sticky broadcast and the BatteryManager properties. */
    private fun setBattery(spec: String) {
        val values = spec.split(',').filter { '=' in it }.associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
        fun number(key: String, names: List<String>, first: Int = 1): Int? =
            values[key]?.let { value -> value.toIntOrNull() ?: names.indexOf(value.lowercase()).takeIf { it >= 0 }?.plus(first) }
        val level = values["level"]?.toIntOrNull()
        val scale = values["scale"]?.toIntOrNull() ?: 100
        val status = number("status", listOf("unknown", "charging", "discharging", "not_charging", "full"))
        val plugged = number("plugged", listOf("none", "ac", "usb"), first = 0)
            ?: mapOf("wireless" to 4, "dock" to 8)[values["plugged"]?.lowercase()]
        val health = number("health", listOf("unknown", "good", "overheat", "dead", "over_voltage", "failure", "cold"))
        val battery = Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_PRESENT, values["present"]?.toBooleanStrictOrNull() ?: true)
            .putExtra(BatteryManager.EXTRA_TECHNOLOGY, values["technology"] ?: "Li-ion")
            .putExtra(BatteryManager.EXTRA_SCALE, scale)
        level?.let { battery.putExtra(BatteryManager.EXTRA_LEVEL, it) }
        status?.let { battery.putExtra(BatteryManager.EXTRA_STATUS, it) }
        plugged?.let { battery.putExtra(BatteryManager.EXTRA_PLUGGED, it) }
        health?.let { battery.putExtra(BatteryManager.EXTRA_HEALTH, it) }
        values["temperature"]?.toIntOrNull()?.let { battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, it) }
        values["voltage"]?.toIntOrNull()?.let { battery.putExtra(BatteryManager.EXTRA_VOLTAGE, it) }
        val application = RuntimeEnvironment.getApplication()
        @Suppress("DEPRECATION")
        application.sendStickyBroadcast(battery)
        val manager = shadowOf(application.getSystemService(BatteryManager::class.java))
        manager.setIsCharging(status == BatteryManager.BATTERY_STATUS_CHARGING)
        mapOf(
            BatteryManager.BATTERY_PROPERTY_CURRENT_NOW to values["current"],
            BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE to values["currentAverage"],
            BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER to values["chargeCounter"],
            BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER to values["energyCounter"],
            BatteryManager.BATTERY_PROPERTY_CAPACITY to (values["capacity"] ?: level?.let { (it * 100 / scale).toString() }),
        ).forEach { (property, value) ->
            value?.toLongOrNull()?.let {
                manager.setLongProperty(property, it)
                manager.setIntProperty(property, it.toInt())
            }
        }
        println("battery: ${battery.extras?.keySet()?.sorted()?.joinToString { "$it=${battery.extras?.get(it)}" }}")
    }

    private val services = mutableMapOf<String, ServiceController<Service>>()
    private var startId = 0

    /**
     * Lets the app run as a device would until nothing more happens: creates the services it
     * started (Robolectric only records startService / startForegroundService and stopService), runs
     * their start commands and destroys those stopped or stopping themselves, and settles the
     * screen again while work of background threads (the monitor's thread, IO coroutines) still
     * arrives on the main thread, for at most about two seconds. Returns the settle steps run.
     */
    private fun step(): Int {
        val recorded = shadowOf(RuntimeEnvironment.getApplication())
        var steps = 0
        var quiet = 0
        repeat(40) {
            while (true) {
                val intent = recorded.nextStartedService ?: break
                val name = intent.component?.className ?: continue
                @Suppress("UNCHECKED_CAST")
                val service = services.getOrPut(name) {
                    println("== system: creating service $name")
                    Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
                }
                service.withIntent(intent).startCommand(0, ++startId)
            }
            while (true) services.remove((recorded.nextStoppedService ?: break).component?.className)?.destroy()
            services.entries.removeAll { (_, service) -> shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() } }
            steps += settle(MAX_STEPS)
            BatteryInfoService.monitoringPersistence.submit {}.get()
            Thread.sleep(50)
            val idle = shadowOf(Looper.getMainLooper()).isIdle && ShadowChoreographer.getNextVsyncTimeNanos() == 0L &&
                recorded.peekNextStartedService() == null
            quiet = if (idle) quiet + 1 else 0
            if (quiet == 2) return steps
        }
        return steps
    }

    /**
     * A system screen a click opened (a permission request, a settings page) is shown as Android
     * would leave it: the permission is denied, and a settings page is left again (pause, focus
     * lost, resume, focus back). Returns whether there was one.
     */
    private fun returnFromSystemScreen(controller: ActivityController<BatteryInfoActivity>): Boolean {
        val activity = controller.get()
        val shadow = shadowOf(activity)
        val permission = shadow.lastRequestedPermission
        if (permission != null && permission !== lastPermission) {
            lastPermission = permission
            shadow.nextStartedActivity // the request's own system screen, answered here
            println("== system: permission request ${permission.requestedPermissions.joinToString()} (answered: denied)")
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(
                permission.requestCode,
                permission.requestedPermissions,
                IntArray(permission.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
            )
            settle(MAX_STEPS)
            return true
        }
        val started = shadow.nextStartedActivity ?: return false
        println("== system: opened ${started.action ?: started.component?.className} ${started.data ?: ""}")
        controller.pause().windowFocusChanged(false).resume().windowFocusChanged(true)
        settle(MAX_STEPS)
        return true
    }

    private var lastPermission: Any? = null

    /** Texts per window: the activity's window first (its own Compose content and the fragments' in it), then dialogs. */
    private fun report(title: String) {
        println("== $title")
        val roots = attachedRoots()
        val texts = allTexts()
        roots.indices.groupBy { roots[it].view.rootView }.values.forEachIndexed { window, members ->
            println(if (window == 0) "-- window (activity)" else "-- window $window (dialog)")
            members.flatMap { texts[it] }.forEach { println("   $it") }
        }
    }

    /** The activity's window, with any dialog window drawn centred over a scrim, as Android shows it. */
    private fun writePng(activity: BatteryInfoActivity, name: String) {
        if (!Launch.nativeGraphics) {
            println("PNG: not written: Robolectric's native graphics do not load on ${System.getProperty("os.arch")} (the pinned runtime has x86_64 only)")
            return
        }
        val base = activity.window.decorView
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        base.draw(canvas)
        attachedRoots().map { it.view.rootView }.distinct().filter { it !== base && it.width > 0 }.forEach { window ->
            canvas.drawColor(Color.argb(0x99, 0, 0, 0))
            canvas.save()
            canvas.translate((base.width - window.width) / 2f, (base.height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
        }
        val out = File(System.getProperty("launch.out", "target/launch"), "$name.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG: ${out.absolutePath} (${bitmap.width}x${bitmap.height})")
    }

    private companion object {
        const val MAX_STEPS = 400
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeLaunch : LaunchRun()

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class LegacyLaunch : LaunchRun()
