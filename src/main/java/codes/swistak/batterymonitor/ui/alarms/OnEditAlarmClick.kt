/*
 * Click handler that passes the captured alarm's id to onEdit each time it fires.
 */
package codes.swistak.batterymonitor.ui.alarms

import codes.swistak.batterymonitor.alarms.LogicalAlarm
import java.util.UUID

internal class OnEditAlarmClick(
  private val onEdit: (Int) -> Unit,
  private val alarm: LogicalAlarm,
) : () -> Unit {
  override fun invoke() = onEdit(alarm.id)
}
