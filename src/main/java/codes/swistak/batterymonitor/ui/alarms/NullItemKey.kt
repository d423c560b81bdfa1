/*
 * Function object that ignores its argument and always returns null.
 */
package codes.swistak.batterymonitor.ui.alarms

internal object NullItemKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
