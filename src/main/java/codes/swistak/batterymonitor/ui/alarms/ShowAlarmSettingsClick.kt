/*
 * Click handler that forwards its fixed type and the alarm's id, with both settings state holders,
 * to showSettings. The state holders are handed on unread.
 */
package codes.swistak.batterymonitor.ui.alarms

import androidx.compose.runtime.MutableState
import codes.swistak.batterymonitor.alarms.LogicalAlarm
import java.util.UUID

internal class ShowAlarmSettingsClick(
  private val type: String,
  private val alarm: LogicalAlarm,
  private val settingsAlarmId: MutableState<Int?>,
  private val settingsType: MutableState<String?>,
) : () -> Unit {
  override fun invoke() = showSettings(settingsAlarmId, settingsType, type, alarm.id)
}
