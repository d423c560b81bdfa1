/*
 * The measurements the current section can open a detail sheet for. The route names a measurement
 * in the section's "measurement:<route>" detail (widget taps and deep links) and in the sheet state
 * the screen saves, so a route must never change once released.
 */
package codes.swistak.batterymonitor.ui.current

enum class CurrentMeasurement(val route: String) {
    LEVEL("level"),
    TEMPERATURE("temperature"),
    VOLTAGE("voltage"),
    CURRENT("current"),
    POWER("power"),
    REMAINING_CHARGE("remaining_charge"),
    ANDROID_HEALTH("health");

    companion object {
        /** The measurement a "measurement:<route>" detail names; null for anything else. */
        fun fromDetail(detail: String?): CurrentMeasurement? =
            detail?.removePrefix("measurement:")?.takeIf { detail.startsWith("measurement:") }
                ?.let { route -> entries.firstOrNull { it.route == route } }
    }
}
