/*
 * Checks that alarm backups of each version turn into a preview, and that the preview replaces
 * what AlarmDatabase stores. The version 3 test builds a preview with alarmImporterForVersion(3),
 * passes its alarms and its shared and custom sound settings to replaceAllAlarms with the current
 * snapshot, then reads the snapshot back. The second test covers older formats and input that
 * cannot be used.
 */
package codes.swistak.batterymonitor.alarms

import android.app.Application
import org.robolectric.RuntimeEnvironment
import codes.swistak.batterymonitor.alarms.backup.AlarmImporterKt.alarmImporterForVersion
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlarmBackupImportTest {
    private val application = RuntimeEnvironment.getApplication()

    @Test
    fun version3BackupReplacesTheStoredAlarmsAndSettings() {
        val backup = JSONObject(
            """{"alarms":[
                {"enabled":true,"type":"charge_drops","threshold":"20"},
                {"enabled":false,"type":"temp_rises","threshold":"450"},
                {"enabled":true,"type":"fully_charged","threshold":""},
                "not an alarm"],
              "sharedSettings":{"fully_charged":{"playback":"REPEAT","volumeCategory":"ALARMS"},"unknown":{}},
              "customSettings":[
                {"type":"charge_drops","threshold":20,"playback":"REPEAT","volumeCategory":"MEDIA"},
                {"type":"charge_drops","threshold":30,"playback":"REPEAT","volumeCategory":"MEDIA"}]}""",
        )
        // Four array entries give three alarms because the plain string is skipped, and of the
        // shared keys only fully_charged is kept.
        val preview = alarmImporterForVersion(3).restoreBackup(backup, 3)
        assertEquals(3, preview.alarms.size)
        assertEquals(setOf("fully_charged"), preview.shared.keys)
        // settings for a threshold the backup has no alarm for are dropped
        assertEquals(setOf(AlarmThresholdKey("charge_drops", 20)), preview.custom.keys)

        val database = AlarmDatabase(application)
        // This alarm is not in the backup, and the check below that the stored rules equal the
        // preview shows that the replace removes it.
        database.addAlarm(type = "charge_rises", threshold = "80")
        val replaced = database.replaceAllAlarms(
            preview.alarms,
            preview.shared,
            preview.custom,
            AlarmRestoreChannelIds(emptyMap(), emptyMap()),
            database.snapshot,
        )
        assertTrue(replaced)
        val snapshot = database.snapshot
        assertEquals(preview.alarms, snapshot.rules.map { AlarmRecord(it.enabled, it.type, it.threshold) })
        val drops = snapshot.rules.single { it.type == "charge_drops" }
        // The custom MEDIA sound is looked up with the id the database gave the new charge_drops
        // rule, while fully_charged gets its REPEAT playback from the shared settings.
        assertEquals(AlarmSoundSettings(AlarmPlayback.REPEAT, AlarmVolumeCategory.MEDIA), snapshot.effective("charge_drops", drops.id).sound)
        assertEquals(AlarmPlayback.REPEAT, snapshot.effective("fully_charged").sound.playback)
        database.close()
    }

    @Test
    fun olderVersionsAndUnusableBackups() {
        val v1 = JSONObject("""{"alarms":[{"enabled":0,"type":"charge_rises","threshold":85},{"enabled":1,"type":"gone"}]}""")
        // Version 1 stores enabled as 0 or 1 and the threshold as a number, which comes back as
        // the string "85", and the entry with type "gone" is dropped.
        assertEquals(listOf(AlarmRecord(false, "charge_rises", "85")), alarmImporterForVersion(1).restoreBackup(v1, 1).alarms)
        // version 2 keeps entries it cannot use, so they come back as invalid rules
        val v2 = JSONObject("""{"alarms":[{"enabled":true,"type":"charge_rises"}]}""")
        assertEquals(listOf(AlarmRecord(true, "charge_rises", "")), alarmImporterForVersion(2).restoreBackup(v2, 2).alarms)
        // A version 1 backup whose only entry is unusable throws rather than giving an empty list.
        assertThrows(IllegalArgumentException::class.java) { alarmImporterForVersion(1).restoreBackup(JSONObject("""{"alarms":[{"type":"gone"}]}"""), 1) }
        // There is no importer for version 0, while version 7 still gets one.
        assertThrows(IllegalArgumentException::class.java) { alarmImporterForVersion(0) }
        assertEquals(0, alarmImporterForVersion(7).restoreBackup(JSONObject("""{"alarms":[]}"""), 7).alarms.size)
    }
}
