/*
 * Reads version 1 alarm backups, which stored the enabled flag as the database's 0 or 1 and could
 * hold the threshold as a number. Entries whose type this app no longer knows are dropped, and
 * the rest are restored as version 2 does.
 */
package codes.swistak.batterymonitor.alarms.backup

import codes.swistak.batterymonitor.alarms.AlarmDatabase
import codes.swistak.batterymonitor.alarms.AlarmRecord

object Version1AlarmImporter : AlarmImporter {
    private val schema: Map<String, Class<*>> = mapOf(
        "enabled" to Any::class.java,
        "type" to String::class.java,
        "threshold" to Any::class.java,
    )

    override fun getSchema() = schema

    override fun restore(map: Map<String, *>): AlarmRecord? {
        val type = map["type"] as? String ?: return null
        if (type !in AlarmDatabase.SUPPORTED_TYPES) return null
        val enabled = when (val value = map["enabled"]) {
            is Number -> value.toInt() != 0
            else -> value as? Boolean ?: true
        }
        return Version2AlarmImporter.restore(map + ("enabled" to enabled))
    }
}
