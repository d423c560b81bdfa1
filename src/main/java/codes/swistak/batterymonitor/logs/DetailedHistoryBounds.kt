/*
 * Holds a count together with an optional minimum and maximum value.
 */
package codes.swistak.batterymonitor.logs

internal data class DetailedHistoryBounds(val count: Long, val min: Double?, val max: Double?)
