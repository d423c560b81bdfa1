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

import kotlin.collections.CollectionsKt__CollectionsJVMKt;
import kotlin.collections.MapsKt__MapsJVMKt;
import kotlin.collections.MapsKt__MapsKt;
import kotlin.time.Duration$$ExternalSyntheticBUOutline0;

import org.json.JSONArray;
import org.json.JSONObject;

public interface AlarmImporter {
    public Map getSchema();

    public AlarmRecord restore(Map values);

    default AlarmBackupImportPreview restoreBackup(JSONObject root, int version) {
        try {
            // A null root throws NullPointerException, and a missing or non-array "alarms" key
            // throws JSONException, which the catch block passes on unchecked.
            root.getClass();
            JSONArray alarmsJson = root.getJSONArray("alarms");
            List records = CollectionsKt__CollectionsJVMKt.createListBuilder();
            for (int i = 0; i < alarmsJson.length(); i++) {
                JSONObject alarmJson = alarmsJson.optJSONObject(i);
                // Entries that are not JSON objects are skipped without any error.
                if (alarmJson != null) {
                    Map values = MapsKt__MapsJVMKt.createMapBuilder();
                    for (String key : (Set<String>) this.getSchema().keySet()) {
                        // Only schema keys that are present with a non-null value are copied, so
                        // restore sees an absent key and a JSON null the same way.
                        if (alarmJson.has(key) && !alarmJson.isNull(key)) {
                            values.put(key, alarmJson.get(key));
                        }
                    }
                    AlarmRecord record = this.restore(
                            MapsKt__MapsJVMKt.build(values)
                    );
                    if (record != null) {
                        records.add(record);
                    }
                }
            }
            List imported = CollectionsKt__CollectionsJVMKt.build(records);
            // An empty alarms array still gives an empty preview; only a non-empty array from
            // which nothing could be restored reaches this branch.
            if (alarmsJson.length() != 0 && imported.isEmpty()) {
                Duration$$ExternalSyntheticBUOutline0.m("The backup contains no supported alarms");
                return null;
            }
            return new AlarmBackupImportPreview(
                    version,
                    imported,
                    MapsKt__MapsKt.emptyMap(),
                    MapsKt__MapsKt.emptyMap()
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
