/*
 * How an alarm sound plays: once, or repeating (insistent) until stopped.
 */
package codes.swistak.batterymonitor.alarms

enum class AlarmPlayback {
    ONCE,
    REPEAT,
}
