/*
 * The variant of the notification onboarding dialog: plain notifications on systems without live
 * updates, or live updates that the system has switched on or off.
 */
package codes.swistak.batterymonitor.app

enum class NotificationOnboarding {
    LEGACY,
    LIVE_UPDATES_ON,
    LIVE_UPDATES_OFF,
}
