/*
 * Holds an alarm's editable fields as an immutable value, where originalThreshold defaults to the
 * threshold the draft was created with.
 */
package codes.swistak.batterymonitor.ui.alarms

import codes.swistak.batterymonitor.alarms.AlarmRule

data class AlarmDraft(
    val id: Int? = null,
    val enabled: Boolean = true,
    val type: String = "fully_charged",
    val threshold: String = "",
    val thresholdInput: String? = null,
    val members: List<AlarmRule> = emptyList(),
    val originalThreshold: String = threshold,
    val initialInput: String? = null,
    val inputLocale: String? = null,
    val inputFahrenheit: Boolean = false,
)
