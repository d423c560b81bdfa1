/*
 * Click handler that calls onChannelSettings with its fixed type string and the captured alarm's
 * id on every invocation.
 */
package codes.swistak.batterymonitor.ui.alarms

import codes.swistak.batterymonitor.alarms.LogicalAlarm
import java.util.UUID

internal class ChannelSettingsClick(
  private val onChannelSettings: (String, Int?) -> Unit,
  private val type: String,
  private val alarm: LogicalAlarm,
) : () -> Unit {
  override fun invoke() = onChannelSettings(type, alarm.id)
}
