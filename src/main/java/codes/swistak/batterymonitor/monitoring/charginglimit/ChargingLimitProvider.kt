/*
 * Reads the current charging-limit state. DeviceChargingLimitProvider picks the adapter that
 * supports the device profile and hands it readers for the settings, the battery state and the
 * power-supply nodes; with privileged access allowed, reads the app may not make go through the
 * root shell.
 */
package codes.swistak.batterymonitor.monitoring.charginglimit

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import android.provider.Settings
import codes.swistak.batterymonitor.advancedstats.BatterySupply
import codes.swistak.batterymonitor.common.RootShellProtocol
import codes.swistak.batterymonitor.privileged.PrivilegedAccess
import java.io.File
import java.io.IOException

/**
 * Returns a ChargingLimitState on each call.
 */
fun interface ChargingLimitProvider {
    fun readState(): ChargingLimitState
}

/**
 * privileged is called again at each read that needs root, so a change in access applies at the
 * next read.
 */
class DeviceChargingLimitProvider(
    private val context: Context,
    private val privileged: () -> Boolean,
) : ChargingLimitProvider {
    /**
     * Order decides which adapter is used: the first adapter that supports the profile wins, so
     * GrapheneOS is checked before Lineage.
     */
    internal val adapters = listOf(GrapheneOsChargingLimitAdapter, LineageChargingLimitAdapter)

    /**
     * The device profile is rebuilt on each call. With no supporting adapter the result is
     * UNSUPPORTED_DEVICE. An exception from the adapter becomes READ_FAILED with the adapter id
     * and the error message.
     */
    override fun readState(): ChargingLimitState {
        val profile = DeviceProfile.current(context)
        val adapter = adapters.firstOrNull { it.supports(profile) }
            ?: return ChargingLimitState.Unavailable(ChargingLimitUnavailableReason.UNSUPPORTED_DEVICE)
        return try {
            adapter.readState(profile, settingReader, batteryChargingStateReader, powerSupplyReader)
        } catch (error: Exception) {
            ChargingLimitState.Unavailable(ChargingLimitUnavailableReason.READ_FAILED, adapter.id, error.message)
        }
    }

    /** Runs [command] as root when privileged access is allowed; null otherwise or on failure. */
    private fun privilegedRun(command: String): String? =
        if (privileged()) PrivilegedAccess.rootExecutor().takeIf { it.isValid() }?.run(command) else null

    /**
     * A null setting value gives Absent with the namespace's source, not Failed.
     */
    internal val settingReader = SettingReader { namespace, key ->
        val resolver = context.contentResolver
        try {
            val value = when (namespace) {
                SettingNamespace.GLOBAL -> Settings.Global.getString(resolver, key)
                SettingNamespace.SECURE -> Settings.Secure.getString(resolver, key)
                SettingNamespace.SYSTEM -> Settings.System.getString(resolver, key)
                // Lineage settings are read through a provider call whose returned bundle holds
                // the value under the name-value table's VALUE key. A null bundle gives Absent.
                SettingNamespace.LINEAGE_SYSTEM ->
                    resolver.call(Uri.parse("content://lineagesettings"), "GET_system", key, null)
                        ?.getString(Settings.NameValueTable.VALUE)
            }
            value?.let { ReadResult.Value(it, namespace.source) } ?: ReadResult.Absent(namespace.source)
        } catch (denied: SecurityException) {
            // The settings command reads tables the app may not.
            val table = namespace.name.lowercase().takeIf { namespace != SettingNamespace.LINEAGE_SYSTEM }
            // Lineage has no shell table here, so its denial goes straight to PERMISSION_DENIED.
            // Shell output "null" means the setting is unset. A null from privilegedRun, either
            // because access is not allowed or the run failed, keeps the original denial message.
            table?.let { privilegedRun("settings get $it ${RootShellProtocol.quote(key)}") }
                ?.let { if (it == "null") ReadResult.Absent(namespace.source) else ReadResult.Value(it, namespace.source) }
                ?: ReadResult.Failed(namespace.source, ChargingLimitUnavailableReason.PERMISSION_DENIED, denied.message)
        } catch (error: Exception) {
            // Any other exception is a READ_FAILED carrying the exception message.
            ReadResult.Failed(namespace.source, ChargingLimitUnavailableReason.READ_FAILED, error.message)
        }
    }

    /**
     * A null receiver returns the current sticky battery intent without registering anything. A
     * missing intent or a negative status gives Absent.
     */
    internal val batteryChargingStateReader = BatteryChargingStateReader {
        val intent = runCatching {
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        if (status >= 0) ReadResult.Value(status.toString(), ReadSource.BATTERY_STATE)
        else ReadResult.Absent(ReadSource.BATTERY_STATE)
    }

    /**
     * A node file that does not exist gives Absent without trying root.
     */
    internal val powerSupplyReader = PowerSupplyReader { supply, property ->
        val path = "${BatterySupply.PowerSupplyRoot}/$supply/$property"
        val file = File(path)
        if (!file.exists()) return@PowerSupplyReader ReadResult.Absent(ReadSource.POWER_SUPPLY)
        try {
            // Trimming removes the trailing newline that sysfs files end with.
            ReadResult.Value(file.readText().trim(), ReadSource.POWER_SUPPLY)
        } catch (error: IOException) {
            // On an IOException the file is read through root cat. If that is not possible, the
            // read fails as PERMISSION_DENIED.
            privilegedRun("cat ${RootShellProtocol.quote(path)}")?.let { ReadResult.Value(it, ReadSource.POWER_SUPPLY) }
                ?: ReadResult.Failed(ReadSource.POWER_SUPPLY, ChargingLimitUnavailableReason.PERMISSION_DENIED, error.message)
        }
    }
}
