/*
 * Holds one metric's value, display form, unit, source label, observation time and optional
 * missing reason.
 */
package codes.swistak.batterymonitor.ui.current

import codes.swistak.batterymonitor.ui.components.MetricDisplay

internal data class MetricDetail(
    val measurement: CurrentMeasurement,
    val display: MetricDisplay,
    val unit: String?,
    val source: String,
    val observedAtMillis: Long?,
    val missingReason: String? = null,
)
