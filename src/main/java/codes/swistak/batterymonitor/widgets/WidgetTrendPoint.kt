/*
 * Carries one trend sample as a time, a nullable value and a segment number.
 */
package codes.swistak.batterymonitor.widgets

data class WidgetTrendPoint(
    val time: Long,
    val value: Double?,
    val segment: Long,
)
