package codes.swistak.batterymonitor.monitoring.charginglimit

/**
 * Identity observed for the Lineage settings provider: its uid and source directory.
 */
internal data class LineageProviderIdentity(
    val uid: Int,
    val sourceDir: String?,
)
