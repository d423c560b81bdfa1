/*
 * Tests AlarmsViewModel against the real AlarmDatabase, with changes made behind its back to
 * simulate other writers. ioDispatcher is Unconfined so database work starts on the calling
 * thread, and settle() idles the main looper so posted results reach the state. stored() opens a
 * fresh database each time, so it sees what was really written. The last test hand-builds a
 * version-5 file and checks that opening it keeps its rows.
 */
package codes.swistak.batterymonitor.alarms

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import org.robolectric.RuntimeEnvironment
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.ui.alarms.AlarmsViewModel
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmsViewModelTest {
    private val application = RuntimeEnvironment.getApplication()
    /**
     * Unconfined runs the view model's IO coroutines in place until their first suspension.
     */
    private val viewModel = AlarmsViewModel(application, SavedStateHandle()).apply { ioDispatcher = Dispatchers.Unconfined }

    private fun settle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A new AlarmDatabase is closed right after its snapshot is taken.
     */
    private fun stored() = AlarmDatabase(application).run { snapshot.rules.also { close() } }

    @Test
    fun refusedChangesMarkTheDraftOrBecomeTheNotice() {
        val id = AlarmDatabase(application).run { addAlarm(type = "charge_rises", threshold = "90").also { close() } }
        viewModel.refresh()
        settle()
        // a duplicate stored elsewhere after the list was read is not flagged while typing: the database refuses it on save
        val twenty = AlarmDatabase(application).run { addAlarm(type = "charge_drops", threshold = "20").also { close() } }
        viewModel.addThreshold("charge_drops")
        viewModel.changeDraftInput("020")
        viewModel.saveDraft()
        settle()
        // The refused save names the stored row as the collision, and no row is added (2 in all).
        assertEquals(twenty, viewModel.state.collisionId)
        assertEquals(2, stored().size)

        viewModel.editAlarm(id)
        // Captured before the outside change, so its members still carry enabled = true.
        val alarm = viewModel.state.projection.types.single { it.definition.type == "charge_rises" }.alarms.single()
        // changed elsewhere after the list was read
        AlarmDatabase(application).run {
            // The stored state now differs from the captured members.
            setLogicalEnabled("charge_rises", alarm.members, false)
            close()
        }
        viewModel.changeDraftInput("95")
        viewModel.saveDraft()
        settle()
        // The save is refused as a conflict and the threshold stays "90".
        assertTrue(viewModel.state.draftConflict)
        assertEquals("90", stored().single { it.id == id }.threshold)

        // a change from the list with the stale alarm becomes the notice
        viewModel.dismissDraft()
        // Passing the stale alarm makes the database check fail; the refusal becomes the notice,
        // and the row stays disabled.
        viewModel.setEnabled("charge_rises", alarm, true)
        settle()
        assertEquals(R.string.alarms_conflict, viewModel.state.notice)
        assertFalse(stored().single { it.id == id }.enabled)
    }

    @Test
    fun anOlderDatabaseThatHasSoundSettingsIsUpgradedWithItsAlarms() {
        // The databases directory may not exist yet in a fresh Robolectric app.
        val file = application.getDatabasePath("alarms.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY AUTOINCREMENT, enabled INTEGER, type STRING, threshold STRING)")
            db.execSQL("CREATE TABLE alarm_sound_settings (type TEXT NOT NULL, alarm_id INTEGER NOT NULL, playback TEXT NOT NULL, volume_category TEXT NOT NULL, channel_id TEXT, PRIMARY KEY (type, alarm_id))")
            db.execSQL("INSERT INTO alarms (enabled, type, threshold) VALUES (1, 'charge_rises', '90')")
            // Sets the file's user version. AlarmDatabase must upgrade from it with the alarm row
            // intact.
            db.version = 5
        }
        assertEquals(listOf("90"), stored().map { it.threshold })
    }
}
