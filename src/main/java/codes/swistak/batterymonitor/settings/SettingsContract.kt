/*
 * Lists the allowed chip and vital-sign content keys with default selections, and validates the
 * chart gap threshold: "05" fails the round-trip check, "1" the minimum, both giving null.
 */
package codes.swistak.batterymonitor.settings

object SettingsContract {
    val ALL_CHIP_CONTENT = listOf(
        "percentage",
        "temperature",
        "voltage",
        "current",
        "charge",
        "power",
    )
    val DEFAULT_CHIP_CONTENT: Set<String> = setOf("percentage")

    val ALL_VITAL_SIGNS_CONTENT = listOf(
        "health",
        "temperature",
        "voltage",
        "current",
        "charge",
        "status_duration",
        "power",
    )
    /**
     * Takes health, temperature and voltage, the first three in list order.
     */
    val DEFAULT_VITAL_SIGNS_CONTENT: Set<String> = ALL_VITAL_SIGNS_CONTENT.take(3).toSet()

    // Accepts only canonically written integers of at least 2.
    fun parseChartGapThresholdMinutes(value: String?): Int? =
        value?.toIntOrNull()?.takeIf { it >= 2 && it.toString() == value }
}
