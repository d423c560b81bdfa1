/*
 * Checks how the charging-limit content provider turns device state into a ChargingLimitState.
 * read() first makes Robolectric create the provider and lets its setup run on the main looper. It
 * then calls the provider's static read from a one-thread executor and blocks for the answer. The
 * single test starts on a device without the system package it later installs, which is reported
 * as unsupported. With that package present, the global setting battery_charge_limit chooses
 * between a fixed limit and no fixed limit.
 */
package codes.swistak.batterymonitor.diagnostics

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import codes.swistak.batterymonitor.monitoring.charginglimit.ChargingLimitContentProvider
import codes.swistak.batterymonitor.monitoring.charginglimit.ChargingLimitEvidence
import codes.swistak.batterymonitor.monitoring.charginglimit.ChargingLimitEvidenceKind
import codes.swistak.batterymonitor.monitoring.charginglimit.ChargingLimitState
import codes.swistak.batterymonitor.monitoring.charginglimit.ChargingLimitUnavailableReason
import codes.swistak.batterymonitor.monitoring.charginglimit.NoFixedLimitKind
import codes.swistak.batterymonitor.monitoring.charginglimit.ReadSource
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChargingLimitProviderTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Reads through the provider's helper from a worker, as the app's target resolution does. */
    private fun read(): ChargingLimitState {
        // Robolectric creates the provider on first use; its setup then runs on the main looper.
        app.contentResolver.acquireContentProviderClient(ChargingLimitContentProvider.uri(app))?.close()
        // Idling runs the setup that creation posted to the main looper, so it has finished before
        // read() is called.
        shadowOf(Looper.getMainLooper()).idle()
        val worker = Executors.newSingleThreadExecutor()
        // get() blocks this thread until the worker's read finishes and rethrows any failure from
        // it; finally shuts the executor down on both paths.
        return try { worker.submit<ChargingLimitState> { ChargingLimitContentProvider.read(app) }.get() } finally { worker.shutdown() }
    }

    @Test
    fun grapheneOsLimitSettingGivesAFixedEightyOrNoLimitAndOtherDevicesAreUnsupported() {
        assertEquals(ChargingLimitState.Unavailable(ChargingLimitUnavailableReason.UNSUPPORTED_DEVICE), read())

        // Once a system-flagged package with this name is installed, the provider stops answering
        // UNSUPPORTED_DEVICE.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "app.grapheneos.setupwizard"
            applicationInfo = ApplicationInfo().apply { packageName = "app.grapheneos.setupwizard"; flags = ApplicationInfo.FLAG_SYSTEM }
        })
        Settings.Global.putInt(app.contentResolver, "battery_charge_limit", 1)
        // Both answers below carry the same evidence: a config setting read from Settings.Global.
        val setting = ChargingLimitEvidence(ChargingLimitEvidenceKind.CONFIG_SETTING, setOf(ReadSource.SETTINGS_GLOBAL))
        // A setting of 1 gives Fixed with 80 in both positions; the 0 below gives NoFixedLimit of
        // kind DISABLED.
        assertEquals(ChargingLimitState.Fixed(80, 80, setting), read())
        Settings.Global.putInt(app.contentResolver, "battery_charge_limit", 0)
        assertEquals(ChargingLimitState.NoFixedLimit(NoFixedLimitKind.DISABLED, setting), read())
    }
}
