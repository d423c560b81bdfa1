/*
 * Maps a list index to a key by applying key to the rule at that index.
 */
package codes.swistak.batterymonitor.ui.alarms

import codes.swistak.batterymonitor.alarms.AlarmRule

internal class AlarmItemKey(
  private val key: (AlarmRule) -> Any,
  private val items: List<AlarmRule>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
