/*
 * Event kinds the history list can be narrowed to, by the event code historyEventCode gives a
 * status: charging started, charger disconnected and system events such as a reboot.
 */
package codes.swistak.batterymonitor.logs

enum class HistoryFilter(val code: Int) {
    CHARGING(2),
    DISCHARGING(0),
    SYSTEM(-1),
}
