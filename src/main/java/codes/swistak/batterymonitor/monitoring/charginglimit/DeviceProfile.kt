package codes.swistak.batterymonitor.monitoring.charginglimit

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build

/**
 * Inputs used to decide which detection adapter should own the signal.
 */
data class DeviceProfile(
    val manufacturer: String,
    val model: String,
    val device: String,
    val sdkInt: Int,
    val hasLineageSettingsProvider: Boolean,
    val hasGrapheneOsSystemPackage: Boolean,
) {
    companion object {
        /** Packages that only GrapheneOS ships as system apps. */
        internal val GrapheneOsSystemPackages = listOf("app.grapheneos.setupwizard", "app.grapheneos.apps", "app.grapheneos.info")

        fun current(context: Context): DeviceProfile {
            val packageManager = context.packageManager
            return DeviceProfile(
                manufacturer = Build.MANUFACTURER.orEmpty(),
                model = Build.MODEL.orEmpty(),
                device = Build.DEVICE.orEmpty(),
                sdkInt = Build.VERSION.SDK_INT,
                // Only a provider the system itself ships counts.
                hasLineageSettingsProvider = LineageProviderIdentity.of(context)?.isSystem == true,
                hasGrapheneOsSystemPackage = GrapheneOsSystemPackages.any { name ->
                    runCatching { packageManager.getApplicationInfo(name, 0) }.getOrNull()
                        ?.let { it.flags and ApplicationInfo.FLAG_SYSTEM != 0 } == true
                },
            )
        }
    }
}
