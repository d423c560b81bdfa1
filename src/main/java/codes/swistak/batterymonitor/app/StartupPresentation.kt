/*
 * The startup dialog on screen: none, the changelog, notification onboarding or the battery
 * optimization prompt. Saved by name, so the names must stay stable.
 */
package codes.swistak.batterymonitor.app

enum class StartupPresentation {
    NONE,
    CHANGELOG,
    ONBOARDING,
    BATTERY_OPTIMIZATION,
}
