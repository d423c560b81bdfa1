package codes.swistak.batterymonitor.monitoring.charginglimit

import android.content.Context
import android.os.Process

/**
 * Identity observed for the Lineage settings provider: its uid and source directory.
 */
internal data class LineageProviderIdentity(
    val uid: Int,
    val sourceDir: String?,
) {
    /** The system uid, or a package installed on a system partition. */
    val isSystem: Boolean
        get() = uid == Process.SYSTEM_UID ||
            listOf("/system/", "/system_ext/", "/product/").any { sourceDir?.startsWith(it) == true }

    companion object {
        /** Null when no Lineage settings provider is installed. */
        fun of(context: Context): LineageProviderIdentity? =
            runCatching { context.packageManager.resolveContentProvider("lineagesettings", 0) }.getOrNull()
                ?.applicationInfo
                ?.let { LineageProviderIdentity(it.uid, it.sourceDir) }
    }
}
