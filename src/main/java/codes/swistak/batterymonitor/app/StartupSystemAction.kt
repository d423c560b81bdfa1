/*
 * A system screen the startup sequence opens: the notification permission request, the
 * live-update settings or the battery optimization settings. Saved by name, so the names must stay
 * stable.
 */
package codes.swistak.batterymonitor.app

enum class StartupSystemAction {
    NOTIFICATIONS,
    LIVE_UPDATE_SETTINGS,
    BATTERY_SETTINGS,
}
