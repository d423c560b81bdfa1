/*
 * Decides how a new battery log record relates to the previous one, and when the next sample is
 * due, using the fixed stable window measured from the last elapsed time reported through
 * inserted. Both statusAge and nextUpdateDelay read that shared value, and the @Volatile field
 * lets those reads see writes made on another thread.
 */
package codes.swistak.batterymonitor.logs

class BatteryHistorySampler(lastRecordedElapsed: Long?) {
    @Volatile
    var lastRecordedElapsed: Long? = lastRecordedElapsed
        private set

    /**
     * Returns 0 when there is no previous record or the first two decoded status fields differ. A
     * charge change returns 0 or 1, depending on the ambiguity flag. Otherwise it returns null if
     * the last insert is inside the window, and 2 if it is not.
     */
    fun statusAge(previous: LogRecord?, current: LogRecord, elapsed: Long, stableIncreasingAmbiguity: Boolean): Int? {
        val previousStatus = previous?.let { LogDatabase.decodeStatus(it.status) }
        val currentStatus = LogDatabase.decodeStatus(current.status)
        val repeated = previousStatus != null &&
            previousStatus[0] == currentStatus[0] && previousStatus[1] == currentStatus[1]
        if (!repeated) return 0
        if (previous!!.charge != current.charge) return if (stableIncreasingAmbiguity) 0 else 1
        val lastRecordedElapsed = lastRecordedElapsed
        return if (lastRecordedElapsed != null && elapsed - lastRecordedElapsed in 0 until stable) null else 2
    }

    fun inserted(elapsed: Long) { lastRecordedElapsed = elapsed }

    fun nextUpdateDelay(elapsed: Long, minimumDelay: Long): Long {
        val last = lastRecordedElapsed ?: return stable
        val nextDue = elapsed - last
        // For example, with last 100 000 and elapsed 150 000, 50 000 has passed, so the wait is 70
        // 000.
        if (nextDue in 0 until stable) return stable - nextDue
        if (nextDue >= stable) {
            if (minimumDelay in 0 until stable) return minimumDelay.coerceAtLeast(1L)
        }
        return stable
    }

    companion object {
        private const val stable = 120_000L

        // Keeps a stored elapsed time only if it belongs to the current boot and is not in the future.
        fun restoreElapsed(elapsed: Long, storedBoot: Int, currentBoot: Int, uptime: Long): Long? =
            elapsed.takeIf { currentBoot >= 0 && storedBoot == currentBoot && it in 0..uptime }
    }
}
