/*
 * Click handler that hands the alarm and its custom configuration to onRemoveCustomSettings.
 */
package codes.swistak.batterymonitor.ui.alarms

import codes.swistak.batterymonitor.alarms.AlarmConfiguration
import codes.swistak.batterymonitor.alarms.LogicalAlarm

internal class RemoveCustomSettingsClick(
  private val custom: AlarmConfiguration?,
  private val onRemoveCustomSettings: (LogicalAlarm, AlarmConfiguration) -> Unit,
  private val alarm: LogicalAlarm,
) : () -> Unit {
  override fun invoke() {
    // When custom is null the click does nothing, so the callback never receives a null
    // configuration.
    custom?.let { onRemoveCustomSettings(alarm, it) }
  }
}
