/*
 * The app's top-level sections. Each route is the value the EXTRA_SECTION extra and saved state
 * carry, so a route must never change once released.
 */
package codes.swistak.batterymonitor.ui.navigation

enum class SectionOwner(val route: String) {
    CURRENT("current"),
    HISTORY("history"),
    ALARMS("alarms"),
    SETTINGS("settings"),
    DIAGNOSTICS("diagnostics"),
    HELP("help"),
}
