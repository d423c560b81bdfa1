/*
 * Toggle listener that takes the new enabled value and forwards it, with the captured type and
 * alarm, to onEnabled.
 */
package codes.swistak.batterymonitor.ui.alarms

import codes.swistak.batterymonitor.alarms.LogicalAlarm

internal class EnabledChangeListener(
  private val onEnabled: (String, LogicalAlarm, Boolean) -> Unit,
  private val type: String,
  private val alarm: LogicalAlarm,
) : (Boolean) -> Unit {
  override fun invoke(enabled: Boolean) = onEnabled(type, alarm, enabled)
}
