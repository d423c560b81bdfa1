/*
 * Reads the stored "ui_color_source" and "ui_brightness" setting values (enum names) into the
 * theme's choices. A missing or unknown value falls back to the default: dynamic colours and
 * following the system.
 */
package codes.swistak.batterymonitor.ui.theme

fun colorSource(value: String?): ColorSource =
    ColorSource.entries.firstOrNull { it.name.equals(value?.replace("_", ""), ignoreCase = true) } ?: ColorSource.Dynamic

fun brightness(value: String?): Brightness =
    Brightness.entries.firstOrNull { it.name.equals(value?.replace("_", ""), ignoreCase = true) } ?: Brightness.System
