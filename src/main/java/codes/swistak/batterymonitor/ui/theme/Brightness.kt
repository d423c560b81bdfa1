/*
 * The app's brightness choices: follow the system, light, dark, or dark on true black.
 */
package codes.swistak.batterymonitor.ui.theme

enum class Brightness {
    System,
    Light,
    Dark,
    TrueBlack,
}
