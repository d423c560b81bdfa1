/*
 * Describes an alarm type; with null bounds its thresholds never get custom-setting keys.
 */
package codes.swistak.batterymonitor.alarms

import kotlin.ranges.IntRange

data class AlarmTypeDefinition(
    val type: String,
    val group: AlarmGroup,
    val bounds: IntRange? = null,
    val descending: Boolean = false,
)
