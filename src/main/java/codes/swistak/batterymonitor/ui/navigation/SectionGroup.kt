/*
 * The two groups of the side menu: battery sections first, then tools.
 */
package codes.swistak.batterymonitor.ui.navigation

enum class SectionGroup {
    BATTERY,
    TOOLS,
}
