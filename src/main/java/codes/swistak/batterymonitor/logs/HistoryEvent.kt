/*
 * Describes a run of one event code, its first and last time, and count.
 */
package codes.swistak.batterymonitor.logs

internal data class HistoryEvent(val first: Long, val last: Long, val count: Long, val code: Int) {
    companion object {
        /**
         * Codes 2, 0 and -1 map to slots 0, 1 and 2, and anything else, null included, maps to
         * null.
         */
        fun indexFor(code: Int?) = when {
            code == 2 -> 0
            code == 0 -> 1
            code == -1 -> 2
            else -> null
        }
    }
}
