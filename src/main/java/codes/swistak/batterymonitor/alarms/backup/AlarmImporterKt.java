/*
 * Chooses the alarm importer that matches a backup's schema version, using a shared instance for
 * each version range.
 */
package codes.swistak.batterymonitor.alarms.backup;

public abstract class AlarmImporterKt {
    public static final AlarmImporter alarmImporterForVersion(int version) {
        // Versions below 1, such as 0 or a negative number, take this branch and get no importer.
        if (version < 1) {
            throw new IllegalArgumentException("Unsupported alarm schema version: " + version);
        }
        AlarmImporter importer;
        // Every version from 3 upward, such as 5, is read with the version 3 importer; exactly 2
        // uses Version2 and exactly 1 uses Version1.
        if (version >= 3) {
            importer = Version3AlarmImporter.INSTANCE;
        } else if (version >= 2) {
            importer = Version2AlarmImporter.INSTANCE;
        } else {
            importer = Version1AlarmImporter.INSTANCE;
        }
        return importer;
    }
}
