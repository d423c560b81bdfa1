/*
 * Formats battery vital signs for a notification, either as a one-line summary of values or as
 * multi-line text of labeled entries read from string resources.
 */
package codes.swistak.batterymonitor.monitoring

import android.content.res.Resources
import codes.swistak.batterymonitor.R

object VitalSignsDetailsFormatter {
    /**
     * Keys are ignored and only values appear, in list order, so an empty list yields an empty
     * string.
     */
    fun collapsedLine(vitalSigns: List<Pair<String, String>>): String =
        vitalSigns.joinToString(" / ") { it.second }

    fun detailedText(resources: Resources, timeRemaining: String, status: String,
                     vitalSigns: List<Pair<String, String>>, health: Int): String {
        val lines = mutableListOf<String>()

        fun detailedTextLabeled(label: String, value: String): String =
            resources.getString(R.string.pref_expanded_notification_format, label, value)

        lines += detailedTextLabeled(resources.getString(R.string.time_remaining), timeRemaining)
        lines += status

        // Zips the two arrays by index into key-to-label pairs, dropping any extra entries of the
        // longer array.
        val vitalSignLabels: Map<String, String> =
            resources.getStringArray(R.array.vital_signs_content_values)
                .zip(resources.getStringArray(R.array.vital_signs_content_entries))
                .toMap()

        for ((key, value) in vitalSigns) {
            when (key) {
                "status_duration" -> {}
                "health" -> {
                    val label = resources.getString(R.string.notification_battery_health)
                    val healthVals = resources.getStringArray(R.array.notification_battery_health_values)
                    // The health argument indexes the array directly and the pair's own value is
                    // ignored, so a code outside the array's range throws.
                    lines += detailedTextLabeled(label, healthVals[health])
                }
                else -> {
                    val label = vitalSignLabels[key] ?: key
                    lines += detailedTextLabeled(label, value)
                }
            }
        }
        return lines.joinToString("\n")
    }
}
