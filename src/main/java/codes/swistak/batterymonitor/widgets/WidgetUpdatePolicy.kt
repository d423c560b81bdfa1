/*
 * Decides, from the previous snapshot and an elapsed-time clock, whether the dispatcher pushes a
 * new snapshot to widgets.
 */
package codes.swistak.batterymonitor.widgets

/**
 * Publish gate for the widget snapshot.
 *
 * - Keeps the last seen snapshot and the time of the last publish.
 * - Publishes the first snapshot and any change of level, status, target or monitoring state at once.
 * - Publishes an unchanged snapshot at most once per minute unless forced.
 */
internal class WidgetUpdatePolicy {
    private var lastPublish = Long.MIN_VALUE
    private var previous: WidgetSnapshot? = null

    fun shouldPublish(snapshot: WidgetSnapshot, now: Long, force: Boolean): Boolean {
        val previousSnapshot = previous
        val critical =
            previousSnapshot?.let {
                it.levelPercent != snapshot.levelPercent ||
                    it.status != snapshot.status ||
                    it.predictionTarget != snapshot.predictionTarget ||
                    it.targetReached != snapshot.targetReached ||
                    it.monitoringEnabled != snapshot.monitoringEnabled
            } ?: true
        // Updated even when publishing is skipped, so changes are compared with the last seen
        // snapshot.
        previous = snapshot
        // A clock that went backwards lets the snapshot through; with the last publish at 100,000
        // ms, an unchanged snapshot is held at 130,000 and published at 160,000.
        if (!force && !critical && now >= lastPublish && now - lastPublish < 60_000L) return false
        lastPublish = now
        return true
    }
}
