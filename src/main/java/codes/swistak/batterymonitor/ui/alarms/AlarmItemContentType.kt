/*
 * Maps a list index to a content type by applying contentType to the rule there. Null results are
 * passed through.
 */
package codes.swistak.batterymonitor.ui.alarms

import codes.swistak.batterymonitor.alarms.AlarmRule

internal class AlarmItemContentType(
  private val contentType: (AlarmRule) -> Any?,
  private val items: List<AlarmRule>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
