package codes.swistak.batterymonitor.monitoring.charginglimit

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
)
