/*
 * Turns a position in items into a content type by applying contentType to the alarm there. The
 * result may be null.
 */
package codes.swistak.batterymonitor.ui.alarms

import codes.swistak.batterymonitor.alarms.LogicalAlarm

internal class NestedAlarmItemContentType(
  private val contentType: (LogicalAlarm) -> Any?,
  private val items: List<LogicalAlarm>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
