/*
 * Exposes VitalSignsOrder.serialize as a function value from an iterable to a string.
 */
package codes.swistak.batterymonitor.settings

class SerializeVitalSignsFunction(
    private val order: VitalSignsOrder,
) : (Iterable<*>) -> String {
    override fun invoke(items: Iterable<*>): String = order.serialize(items)
}
