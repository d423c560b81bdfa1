/*
 * One chart point: the record's key, the metric value (null where the record has none) and the
 * segment it belongs to; a line is drawn only between points of the same segment.
 */
package codes.swistak.batterymonitor.logs

data class HistoryPoint(val key: HistoryKey, val value: Double?, val segment: Long)
