/*
 * Reads version 2 alarm backups, whose entries hold the enabled flag, the type and the threshold
 * text of each alarm. Every entry becomes a record: a missing type or threshold is restored as an
 * empty string, so the alarm comes back as an invalid rule that the alarm list shows apart instead
 * of being lost, and a numeric threshold is kept as its text.
 */
package codes.swistak.batterymonitor.alarms.backup

import codes.swistak.batterymonitor.alarms.AlarmRecord

object Version2AlarmImporter : AlarmImporter {
    private val schema: Map<String, Class<*>> = mapOf(
        "enabled" to Boolean::class.java,
        "type" to String::class.java,
        "threshold" to String::class.java,
    )

    override fun getSchema() = schema

    override fun restore(map: Map<String, *>): AlarmRecord = AlarmRecord(
        enabled = map["enabled"] as? Boolean ?: true,
        type = map["type"] as? String ?: "",
        threshold = map["threshold"]?.toString() ?: "",
    )
}
