package codes.swistak.batterymonitor.alarms

import android.app.Application
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import org.robolectric.RuntimeEnvironment
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.ui.alarms.AlarmsViewModel
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmsViewModelTest {
    private val application = RuntimeEnvironment.getApplication()
    private val viewModel = AlarmsViewModel(application, SavedStateHandle()).apply { ioDispatcher = Dispatchers.Unconfined }

    private fun settle() = shadowOf(Looper.getMainLooper()).idle()

    private fun stored() = AlarmDatabase(application).run { snapshot.rules.also { close() } }

    private fun add(type: String, input: String) {
        viewModel.addThreshold(type)
        viewModel.changeDraftInput(input)
        viewModel.saveDraft()
        settle()
    }

    @Test
    fun thresholdsAreAddedEditedToggledAndDeletedThroughTheViewModel() {
        viewModel.refresh()
        settle()
        add("charge_drops", "20")
        add("charge_drops", "80")
        assertEquals(listOf("20", "80"), stored().map { it.threshold })
        assertEquals(2, viewModel.state.enabledCount)
        val eighty = stored().single { it.threshold == "80" }.id
        // the saved alarm is revealed, then forgotten once shown
        assertEquals(eighty, viewModel.state.revealId)
        viewModel.clearReveal()

        // a duplicate is flagged while typing, and the database refuses it on save
        viewModel.addThreshold("charge_drops")
        viewModel.changeDraftInput("20")
        val twenty = stored().single { it.threshold == "20" }.id
        assertEquals(twenty, viewModel.state.collisionId)
        viewModel.saveDraft()
        settle()
        assertEquals(2, stored().size)
        assertEquals(twenty, viewModel.state.collisionId)
        // switching to the existing alarm edits it instead
        viewModel.editExistingThreshold()
        assertEquals(twenty, viewModel.state.draft?.id)
        viewModel.changeDraftInput("15")
        viewModel.saveDraft()
        settle()
        assertNull(viewModel.state.draft)
        assertEquals(listOf("15", "80"), stored().map { it.threshold })

        val alarm = viewModel.state.projection.types.single { it.definition.type == "charge_drops" }.alarms.first { it.id == eighty }
        viewModel.setEnabled("charge_drops", alarm, false)
        settle()
        assertFalse(stored().single { it.id == eighty }.enabled)
        assertEquals(1, viewModel.state.enabledCount)

        viewModel.editAlarm(eighty)
        viewModel.deleteDraft()
        settle()
        assertEquals(listOf("15"), stored().map { it.threshold })
    }

    @Test
    fun staleChangesAreRefusedAsConflicts() {
        val id = AlarmDatabase(application).run { addAlarm(type = "charge_rises", threshold = "90").also { close() } }
        viewModel.refresh()
        settle()
        viewModel.editAlarm(id)
        val alarm = viewModel.state.projection.types.single { it.definition.type == "charge_rises" }.alarms.single()
        // changed elsewhere after the list was read
        AlarmDatabase(application).run {
            setLogicalEnabled("charge_rises", alarm.members, false)
            close()
        }
        viewModel.changeDraftInput("95")
        viewModel.saveDraft()
        settle()
        assertTrue(viewModel.state.draftConflict)
        assertEquals("90", stored().single().threshold)

        // a change from the list with the stale alarm becomes the notice
        viewModel.dismissDraft()
        viewModel.setEnabled("charge_rises", alarm, true)
        settle()
        assertEquals(R.string.alarms_conflict, viewModel.state.notice)
        assertFalse(stored().single().enabled)
    }
}
