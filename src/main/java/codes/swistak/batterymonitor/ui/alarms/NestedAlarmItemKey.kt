/*
 * Turns a position in items into a key by applying key to the alarm there. An invalid index
 * throws.
 */
package codes.swistak.batterymonitor.ui.alarms

import codes.swistak.batterymonitor.alarms.LogicalAlarm

internal class NestedAlarmItemKey(
  private val key: (LogicalAlarm) -> Any,
  private val items: List<LogicalAlarm>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
