/*
 * Exposes ChipContentOrder.serialize as a function value that turns any iterable into a string.
 */
package codes.swistak.batterymonitor.settings

class SerializeChipContentFunction(
    private val order: ChipContentOrder,
) : (Iterable<*>) -> String {
    override fun invoke(items: Iterable<*>): String = order.serialize(items)
}
