/*
 * The side menu's destinations in menu order, each with its label and group, and the lookup from
 * a route back to its section owner.
 */
package codes.swistak.batterymonitor.ui.navigation

import codes.swistak.batterymonitor.R

object SectionRegistry {
    val destinations: List<SectionDestination> = listOf(
        SectionDestination(SectionOwner.CURRENT, R.string.tab_current_info, SectionGroup.BATTERY),
        SectionDestination(SectionOwner.HISTORY, R.string.nav_history, SectionGroup.BATTERY),
        SectionDestination(SectionOwner.ALARMS, R.string.nav_alarms, SectionGroup.BATTERY),
        SectionDestination(SectionOwner.SETTINGS, R.string.nav_settings, SectionGroup.TOOLS),
        SectionDestination(SectionOwner.DIAGNOSTICS, R.string.nav_diagnostics, SectionGroup.TOOLS),
        SectionDestination(SectionOwner.HELP, R.string.nav_help, SectionGroup.TOOLS),
    )

    /** The owner of [route]; an unknown or missing route falls back to the current section. */
    fun owner(route: String?): SectionOwner =
        destinations.firstOrNull { it.owner.route == route }?.owner ?: SectionOwner.CURRENT
}
