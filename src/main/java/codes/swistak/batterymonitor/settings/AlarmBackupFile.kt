/*
 * The alarm backup document: {"version": 3, "alarms": [...], "sharedSettings": {...},
 * "customSettings": [...]}, the layout Version3AlarmImporter reads. preview reads a document with
 * the importer of its version and tells whether restoring it would replace registered alarm
 * channels; restore replaces every alarm through NotificationChannels.restoreAlarms.
 */
package codes.swistak.batterymonitor.settings

import android.content.Context
import codes.swistak.batterymonitor.alarms.AlarmDatabase
import codes.swistak.batterymonitor.alarms.AlarmSnapshot
import codes.swistak.batterymonitor.alarms.AlarmSoundSettings
import codes.swistak.batterymonitor.alarms.backup.AlarmImporterKt
import codes.swistak.batterymonitor.monitoring.notifications.NotificationChannels
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns an alarm snapshot into the version 3 backup document and back. export writes the rules,
 * the shared sounds keyed by alarm type, and the custom sounds keyed by rule type and threshold.
 * preview chooses the importer for the version, decodes the backup, and asks NotificationChannels
 * whether restoring it could replace channels. restore takes that preview and replaces the alarms.
 * The database is opened separately for each preview and each restore call, and closed again when
 * the call ends.
 */
internal object AlarmBackupFile {
    const val VERSION = 3

    fun export(snapshot: AlarmSnapshot): JSONObject = JSONObject()
        .put("version", VERSION)
        .put("alarms", alarmsJson(snapshot))
        .put("sharedSettings", JSONObject().apply { snapshot.shared.forEach { (type, configuration) -> put(type, soundJson(configuration.sound)) } })
        .put(
            "customSettings",
            JSONArray().apply {
                // A custom sound is written only when its id matches a rule and that rule's
                // threshold parses as an integer; for example "15" is written as 15, while an
                // entry whose threshold is "abc" is dropped.
                snapshot.custom.forEach { (id, configuration) ->
                    val rule = snapshot.rules.firstOrNull { it.id == id } ?: return@forEach
                    val threshold = rule.threshold.toIntOrNull() ?: return@forEach
                    put(soundJson(configuration.sound).put("type", rule.type).put("threshold", threshold))
                }
            },
        )

    /**
     * The threshold stays the stored string here, not the integer used in customSettings;
     * GeneralBackup writes this array alone as alarms.json.
     */
    fun alarmsJson(snapshot: AlarmSnapshot): JSONArray = JSONArray().apply {
        snapshot.rules.forEach { put(JSONObject().put("enabled", it.enabled).put("type", it.type).put("threshold", it.threshold)) }
    }

    /**
     * Only the playback and volume-category enum names go into the backup.
     */
    private fun soundJson(sound: AlarmSoundSettings) = JSONObject()
        .put("playback", sound.playback.name)
        .put("volumeCategory", sound.volumeCategory.name)

    fun readSnapshot(context: Context): AlarmSnapshot = NotificationChannels.readAlarmSnapshot(context)

    /** Throws when the version is unknown or no alarm of a non-empty list could be read. */
    fun preview(context: Context, document: JSONObject, version: Int = document.getInt("version")): AlarmRestorePreview {
        // The version parameter, not the document, chooses the importer; GeneralBackup passes
        // VERSION for alarm arrays that carry no version of their own.
        val importer = requireNotNull(AlarmImporterKt.alarmImporterForVersion(version)) { "Unsupported alarm version $version" }
        val backup = requireNotNull(importer.restoreBackup(document, version)) { "No supported alarms" }
        // The database serves only the channel check and is closed in finally, even when that
        // check throws.
        val database = AlarmDatabase(context)
        return try {
            AlarmRestorePreview(
                backup,
                NotificationChannels.alarmRestoreMayReplaceChannels(context, database, backup.shared, backup.custom),
            )
        } finally {
            database.close()
        }
    }

    fun restore(context: Context, preview: AlarmRestorePreview) {
        val database = AlarmDatabase(context)
        try {
            // Channel replacement is always allowed here; preview reports whether channels may
            // change, and a false result from restoreAlarms becomes an IllegalStateException.
            check(
                NotificationChannels.restoreAlarms(
                    context,
                    database,
                    preview.backup.alarms,
                    preview.backup.shared,
                    preview.backup.custom,
                    allowChannelReplacement = true,
                ),
            ) { "The alarms could not be replaced" }
        } finally {
            database.close()
        }
    }
}
