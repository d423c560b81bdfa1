/*
 * One side-menu entry as the menu draws it: the section's route and its resolved label.
 */
package codes.swistak.batterymonitor.ui.navigation

data class MenuSection(
    val route: String,
    val label: String,
)
