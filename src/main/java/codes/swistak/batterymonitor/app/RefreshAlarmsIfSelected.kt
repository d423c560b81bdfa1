/*
 * Marks the alarms target active only when its section is selected and the activity is resumed,
 * but refreshes alarms whenever that section is selected, even before resume.
 */
package codes.swistak.batterymonitor.app

import androidx.lifecycle.Lifecycle
import codes.swistak.batterymonitor.ui.navigation.SectionOwner

internal fun BatteryInfoActivity.refreshAlarmsIfSelected() {
    alarms.setTargetActive(
        selected == SectionOwner.ALARMS &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
    )
    if (selected == SectionOwner.ALARMS) {
        alarms.refresh()
    }
}
