/*
 * Where the app's palette comes from: the wallpaper's dynamic colours or the fixed Battery Blue.
 */
package codes.swistak.batterymonitor.ui.theme

enum class ColorSource {
    Dynamic,
    BatteryBlue,
}
