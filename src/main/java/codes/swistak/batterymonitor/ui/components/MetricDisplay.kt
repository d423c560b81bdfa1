/*
 * Bundles a labelled display value with an optional unit and an optional integer icon.
 */
package codes.swistak.batterymonitor.ui.components

internal data class MetricDisplay(
    val label: String,
    val value: String,
    val unit: String = "",
    val icon: Int? = null
)
