/*
 * Reads version 3 alarm backups by restoring alarms as version 2 does, then reading shared sound
 * settings per type and custom sound settings per threshold. Custom settings are kept only when
 * they match a threshold of an imported alarm, so entries for alarms absent from the backup are
 * dropped.
 */
package codes.swistak.batterymonitor.alarms.backup

import codes.swistak.batterymonitor.alarms.ALARM_TYPES
import codes.swistak.batterymonitor.alarms.AlarmDatabase
import codes.swistak.batterymonitor.alarms.AlarmPlayback
import codes.swistak.batterymonitor.alarms.AlarmRecord
import codes.swistak.batterymonitor.alarms.AlarmSoundSettings
import codes.swistak.batterymonitor.alarms.AlarmThresholdKey
import codes.swistak.batterymonitor.alarms.AlarmVolumeCategory

import org.json.JSONObject

object Version3AlarmImporter : AlarmImporter {
    override fun getSchema() = Version2AlarmImporter.getSchema()

    override fun restore(map: Map<String, *>): AlarmRecord = Version2AlarmImporter.restore(map)

    override fun restoreBackup(obj: JSONObject, defaultId: Int): AlarmBackupImportPreview {
        // Version and alarms come from this base result, while its shared and custom maps are
        // replaced in the returned copy.
        val base = super.restoreBackup(obj, defaultId)
        val shared = mutableMapOf<String, AlarmSoundSettings>()
        val sharedSettings = obj.optJSONObject("sharedSettings")
        // Only supported types are read; other keys are ignored, and a missing sharedSettings
        // object leaves shared empty.
        AlarmDatabase.SUPPORTED_TYPES.forEach {
            sharedSettings?.optJSONObject(it)?.let { value -> shared[it] = readSoundSettings(value) }
        }
        // Custom settings are kept only for thresholds of imported alarms whose type has bounds
        val continuousTypes = ALARM_TYPES.filter { it.bounds != null }.mapTo(mutableSetOf()) { it.type }
        val imported = HashSet<AlarmThresholdKey>()
        base.alarms.forEach { alarm ->
            val threshold = alarm.threshold.toIntOrNull()?.takeIf { alarm.type in continuousTypes }
            if (threshold != null) imported += AlarmThresholdKey(alarm.type, threshold)
        }
        val custom = mutableMapOf<AlarmThresholdKey, AlarmSoundSettings>()
        obj.optJSONArray("customSettings")?.let { settings ->
            for (index in 0 until settings.length()) settings.optJSONObject(index)?.let { item ->
                val type = item.opt("type") as? String ?: return@let
                // Entries lacking a string type or an integer threshold are skipped.
                val threshold = item.opt("threshold") as? Int ?: return@let
                val key = AlarmThresholdKey(type, threshold)
                // When a key appears more than once, the first entry's settings win.
                if (key in imported && key !in custom) custom[key] = readSoundSettings(item)
            }
        }
        return base.copy(shared = shared, custom = custom)
    }

    /**
     * Unknown or missing names fall back to ONCE and NOTIFICATIONS, so a malformed entry still
     * yields settings.
     */
    fun readSoundSettings(obj: JSONObject): AlarmSoundSettings = AlarmSoundSettings(
        playback = AlarmPlayback.entries.firstOrNull { it.name == obj.opt("playback") } ?: AlarmPlayback.ONCE,
        volumeCategory = AlarmVolumeCategory.entries.firstOrNull { it.name == obj.opt("volumeCategory") }
            ?: AlarmVolumeCategory.NOTIFICATIONS,
    )
}
