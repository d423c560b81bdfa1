/*
 * Supplies the current wall-clock time in milliseconds as a zero-argument function.
 */
package codes.swistak.batterymonitor.ui.history

internal object HistoryClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
