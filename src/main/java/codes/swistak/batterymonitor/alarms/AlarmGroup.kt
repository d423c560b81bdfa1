/*
 * The groups the alarm types are listed under; declaration order is the order of the groups on
 * screen and in help.
 */
package codes.swistak.batterymonitor.alarms

enum class AlarmGroup {
    LEVEL,
    TARGETS,
    TEMPERATURE,
    STATUS,
}
