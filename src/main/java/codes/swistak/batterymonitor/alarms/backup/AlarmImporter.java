/*
 * Rebuilds alarm records from a JSON backup for one schema version. Each implementation supplies
 * getSchema, whose keys choose which JSON fields are copied, and restore, which turns the copied
 * values into an AlarmRecord or returns null to drop that entry. restoreBackup runs both over
 * every entry in the "alarms" array and wraps the records that survive in a preview with two empty
 * maps.
 */
package codes.swistak.batterymonitor.alarms.backup;

import codes.swistak.batterymonitor.alarms.AlarmRecord;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public interface AlarmImporter {
    public Map<String, Class<?>> getSchema();

    public AlarmRecord restore(Map<String, ?> values);

    default AlarmBackupImportPreview restoreBackup(JSONObject root, int version) {
        try {
            // A null root throws NullPointerException, and a missing or non-array "alarms" key
            // throws JSONException, which the catch block passes on unchecked.
            root.getClass();
            JSONArray alarmsJson = root.getJSONArray("alarms");
            List records = CollectionsKt.createListBuilder();
            for (int i = 0; i < alarmsJson.length(); i++) {
                JSONObject alarmJson = alarmsJson.optJSONObject(i);
                // Entries that are not JSON objects are skipped without any error.
                if (alarmJson != null) {
                    Map values = MapsKt.createMapBuilder();
                    for (String key : (Set<String>) this.getSchema().keySet()) {
                        // Only schema keys that are present with a non-null value are copied, so
                        // restore sees an absent key and a JSON null the same way.
                        if (alarmJson.has(key) && !alarmJson.isNull(key)) {
                            values.put(key, alarmJson.get(key));
                        }
                    }
                    AlarmRecord record = this.restore(
                            MapsKt.build(values)
                    );
                    if (record != null) {
                        records.add(record);
                    }
                }
            }
            List imported = CollectionsKt.build(records);
            // An empty alarms array still gives an empty preview; only a non-empty array from
            // which nothing could be restored reaches this branch.
            if (alarmsJson.length() != 0 && imported.isEmpty()) {
                throw new IllegalArgumentException("The backup contains no supported alarms");
            }
            return new AlarmBackupImportPreview(
                    version,
                    imported,
                    MapsKt.emptyMap(),
                    MapsKt.emptyMap()
            );
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    // Rethrows checked exceptions (e.g. JSONException) without declaring them
    static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // Because the cast to T is erased, the original throwable propagates unchanged and no
        // value is ever returned.
        throw (T) thrown;
    }
}
