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
        /**
         * A package only GrapheneOS ships as a system app. The name is a guess: the first commit
         * names only the flag, not the package it checks.
         */
        internal const val GrapheneOsSystemPackage = "app.grapheneos.setupwizard"

        fun current(context: Context): DeviceProfile {
            val packageManager = context.packageManager
            return DeviceProfile(
                manufacturer = Build.MANUFACTURER.orEmpty(),
                model = Build.MODEL.orEmpty(),
                device = Build.DEVICE.orEmpty(),
                sdkInt = Build.VERSION.SDK_INT,
                // Only a provider the system itself ships counts.
                hasLineageSettingsProvider = LineageProviderIdentity.of(context)?.isSystem == true,
                hasGrapheneOsSystemPackage = runCatching { packageManager.getApplicationInfo(GrapheneOsSystemPackage, 0) }.getOrNull()
                    ?.let { it.flags and ApplicationInfo.FLAG_SYSTEM != 0 } == true,
            )
        }
    }
}
