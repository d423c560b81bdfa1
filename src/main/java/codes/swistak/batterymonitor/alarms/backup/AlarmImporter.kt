/*
 * Rebuilds alarm records from a JSON backup for one schema version. Each implementation supplies
 * getSchema, whose keys choose which JSON fields are copied, and restore, which turns the copied
 * values into an AlarmRecord or returns null to drop that entry. restoreBackup runs both over
 * every entry in the "alarms" array and wraps the records that survive in a preview with two empty
 * maps.
 */
package codes.swistak.batterymonitor.alarms.backup

import codes.swistak.batterymonitor.alarms.AlarmRecord

import org.json.JSONObject

interface AlarmImporter {
    val schema: Map<String, Class<*>?>

    fun restore(map: Map<String, Any?>): AlarmRecord?

    fun restoreBackup(obj: JSONObject, version: Int): AlarmBackupImportPreview {
        // A missing or non-array "alarms" key throws JSONException, which is passed on
        // unchecked.
        val alarmsJson = obj.getJSONArray("alarms")
        val records = buildList {
            for (i in 0 until alarmsJson.length()) {
                val alarmJson = alarmsJson.optJSONObject(i)
                // Entries that are not JSON objects are skipped without any error.
                if (alarmJson != null) {
                    val values = buildMap {
                        for (key in schema.keys) {
                            // Only schema keys that are present with a non-null value are copied,
                            // so restore sees an absent key and a JSON null the same way.
                            if (alarmJson.has(key) && !alarmJson.isNull(key)) {
                                put(key, alarmJson.get(key))
                            }
                        }
                    }
                    val record = restore(
                        values
                    )
                    if (record != null) {
                        add(record)
                    }
                }
            }
        }
        // An empty alarms array still gives an empty preview; only a non-empty array from
        // which nothing could be restored reaches this branch.
        require(alarmsJson.length() == 0 || records.isNotEmpty()) {
            "The backup contains no supported alarms"
        }
        return AlarmBackupImportPreview(
            version,
            records,
            emptyMap(),
            emptyMap()
        )
    }
}
