/*
 * What confirming the alarm settings dialog asks for: a plain save, a save that replaces the
 * channel because its volume category changes, or a repair of a channel whose registered audio
 * usage disagrees with its category.
 */
package codes.swistak.batterymonitor.ui.alarms

enum class AlarmChannelSaveAction {
    SAVE,
    REPLACE,
    REPAIR,
}
