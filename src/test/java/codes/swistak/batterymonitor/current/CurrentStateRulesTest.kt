/*
 * Tests the rules behind the current-state section. predictionSelectionContext picks the charging
 * direction and target; currentStateModel turns a MonitoringUiState and three flags into what the
 * section shows; currentMeasurementSource names a reading's source; currentPreferences reads the
 * refresh interval and temperature unit. The flags' effects seen here: the second asks for the
 * full range, a false third yields DISABLED, and a false fourth sets notificationsDisabled.
 * Statuses are BatteryManager's values (2 charging, 3 discharging, 4 not charging, 5 full, 1
 * unknown); plugged 1 is AC and 0 is unplugged.
 */
package codes.swistak.batterymonitor.current

import android.content.Context
import codes.swistak.batterymonitor.monitoring.presentation.MonitoringAvailability
import codes.swistak.batterymonitor.monitoring.presentation.MonitoringSnapshot
import codes.swistak.batterymonitor.monitoring.presentation.MonitoringUiState
import codes.swistak.batterymonitor.monitoring.presentation.PredictionSnapshot
import codes.swistak.batterymonitor.ui.current.CurrentCondition
import codes.swistak.batterymonitor.ui.current.CurrentMeasurement
import codes.swistak.batterymonitor.ui.current.CurrentStateModelKt.currentMeasurementSource
import codes.swistak.batterymonitor.ui.current.CurrentStateModelKt.currentStateModel
import codes.swistak.batterymonitor.ui.current.CurrentStateModelKt.predictionSelectionContext
import codes.swistak.batterymonitor.ui.current.currentPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CurrentStateRulesTest {
    /**
     * Only direction, target and reached vary; the other fields stay fixed.
     */
    private fun prediction(direction: Int = 1, target: Int = 80, reached: Boolean = false) =
        PredictionSnapshot(direction, target, reached, 0, 1, 5)

    /**
     * Defaults describe charging on AC at 57 % towards 80, with both predictions present. The map
     * gives the voltage source used by the power test.
     */
    private fun snapshot(
        level: Int = 57,
        status: Int = 2,
        plugged: Int = 1,
        target: Int = 80,
        configured: PredictionSnapshot? = prediction(target = target),
        fullRange: PredictionSnapshot? = prediction(target = 100),
    ) = MonitoringSnapshot(
        level, status, plugged, 2, 315, 4123, 1_250_000L, null, 1L, configured, fullRange, target, status, level, 0L,
        mapOf("voltage" to "ACTION_BATTERY_CHANGED / voltage"),
    )

    private fun live(snapshot: MonitoringSnapshot?) = MonitoringUiState(MonitoringAvailability.LIVE, snapshot)

    /**
     * A live state with no full-range wish and both remaining flags true.
     */
    private fun condition(snapshot: MonitoringSnapshot?) = currentStateModel(live(snapshot), false, true, true).condition

    @Test
    fun predictionRunsTowardsATargetOnItsSideOfTheLevelRange() {
        assertEquals(true to 80, predictionSelectionContext(snapshot(status = 2, target = 80)))
        // A target must lie on the side the level moves towards: 0 while charging or 100 while
        // discharging gives null.
        assertNull(predictionSelectionContext(snapshot(status = 2, target = 0)))
        assertEquals(false to 0, predictionSelectionContext(snapshot(status = 3, plugged = 0, target = 0)))
        assertNull(predictionSelectionContext(snapshot(status = 3, plugged = 0, target = 100)))
        // Full or paused counts as charging only while plugged in.
        assertEquals(true to 100, predictionSelectionContext(snapshot(status = 5, plugged = 1, target = 100)))
        assertNull(predictionSelectionContext(snapshot(status = 5, plugged = 0, target = 100)))
        // An unknown status selects no prediction.
        assertNull(predictionSelectionContext(snapshot(status = 1)))
    }

    @Test
    fun theFullRangeReplacesTheConfiguredTargetOnlyBelowTheEnd() {
        val toLimit = snapshot(target = 80)
        val configured = currentStateModel(live(toLimit), false, true, true)
        assertTrue(configured.fullRangeAvailable)
        // assertSame: the model hands on the snapshot's own configured prediction.
        assertSame(toLimit.configuredPrediction, configured.prediction)
        assertEquals(80 to 100, configured.targetPercent to configured.alternativeTargetPercent)

        val full = currentStateModel(live(toLimit), true, true, true)
        assertTrue(full.showingFullRange)
        assertSame(toLimit.fullRangePrediction, full.prediction)
        // Choosing the full range swaps the target and its alternative.
        assertEquals(100 to 80, full.targetPercent to full.alternativeTargetPercent)

        // Charging to 100 already is the full range; the wish is ignored.
        val toFull = currentStateModel(live(snapshot(target = 100)), true, true, true)
        // With the target at 100, no full-range toggle is offered, even when asked for.
        assertFalse(toFull.fullRangeAvailable || toFull.showingFullRange)
        assertEquals(100, toFull.targetPercent)
        // Without notification permission the model says so.
        assertTrue(currentStateModel(live(toLimit), false, true, false).notificationsDisabled)
    }

    @Test
    fun theFirstMatchingConditionWins() {
        val charging = snapshot()
        // A false third flag gives DISABLED before STALE is checked.
        assertEquals(CurrentCondition.DISABLED, currentStateModel(MonitoringUiState(MonitoringAvailability.STALE, charging), false, false, true).condition)
        assertEquals(CurrentCondition.STALE, currentStateModel(MonitoringUiState(MonitoringAvailability.STALE, charging), false, true, true).condition)
        assertEquals(CurrentCondition.WAITING, condition(null))
        assertEquals(CurrentCondition.FULL, condition(snapshot(level = 100, status = 5)))
        assertEquals(CurrentCondition.PAUSED, condition(snapshot(status = 4)))
        // A reached target while the level is still under it (the limit was lowered).
        assertEquals(CurrentCondition.BELOW_TARGET, condition(snapshot(level = 75, configured = prediction(reached = true))))
        // Both cases discharge at 8 %. A reached prediction to 8 wins over LOW; an unreached one
        // to 0 is LOW.
        assertEquals(CurrentCondition.TARGET_REACHED, condition(snapshot(level = 8, status = 3, plugged = 0, configured = prediction(1, 8, true))))
        assertEquals(CurrentCondition.LOW, condition(snapshot(level = 8, status = 3, plugged = 0, configured = prediction(0, 0))))
        // Direction 0 means the prediction has too little data, which is checked before plain
        // CHARGING.
        assertEquals(CurrentCondition.INSUFFICIENT, condition(snapshot(configured = prediction(direction = 0))))
        assertEquals(CurrentCondition.CHARGING, condition(charging))
        assertEquals(CurrentCondition.DISCHARGING, condition(snapshot(status = 3, plugged = 0, target = 0)))
        assertEquals(CurrentCondition.UNKNOWN, condition(snapshot(status = 1)))
    }

    @Test
    fun powerNamesBothOfItsSourcesAndSettingsFallBackWhenUnreadable() {
        // Power joins the voltage source from the snapshot map with the current source using " ×
        // ". It has no source if either is missing, while CURRENT needs no snapshot.
        assertEquals("ACTION_BATTERY_CHANGED / voltage × CURRENT_NOW", currentMeasurementSource(CurrentMeasurement.POWER, snapshot(), "CURRENT_NOW"))
        assertNull(currentMeasurementSource(CurrentMeasurement.POWER, snapshot(), null))
        assertEquals("CURRENT_NOW", currentMeasurementSource(CurrentMeasurement.CURRENT, null, "CURRENT_NOW"))

        // A separate preferences file keeps these writes out of the default preferences.
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("current-rules", Context.MODE_PRIVATE)
        fun refresh(seconds: String) = preferences.edit().putString("battery_current_refresh_interval", seconds).commit()
            .let { preferences.currentPreferences("celsius").currentRefreshMillis }
        // "0" is raised to 1 s and unparseable text falls back to 2 s. "7200" s would be 7_200_000
        // ms, capped at one hour (3_600_000).
        assertEquals(listOf(1_000L, 2_000L, 3_600_000L), listOf(refresh("0"), refresh("abc"), refresh("7200")))
        // With no stored unit the argument decides; a stored "celsius" overrides it.
        assertTrue(preferences.currentPreferences("fahrenheit").fahrenheit)
        preferences.edit().putString("temperature_unit", "celsius").commit()
        assertFalse(preferences.currentPreferences("fahrenheit").fahrenheit)
    }
}
