/*
 * Holds one widget's display settings as an immutable value. Toggling and reordering metrics
 * return adjusted copies. The visible metric list walks metricOrder and keeps only the selected
 * entries. isValid gates both directions of persistence: encode flattens the settings into a
 * versioned, pipe-separated string, and decode parses it back, giving null for any malformed field
 * or invalid result.
 */
package codes.swistak.batterymonitor.widgets

import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.ui.theme.Brightness
import codes.swistak.batterymonitor.ui.theme.ColorSource
import java.util.Collections

data class WidgetConfiguration(
    val brightness: Brightness? = null,
    val colorSource: ColorSource? = null,
    val temperatureUnit: String? = null,
    val backgroundOpacityPercent: Int = 100,
    val metricOrder: List<WidgetMetric> = WidgetMetric.entries,
    val selectedMetrics: Set<WidgetMetric> = WidgetMetric.entries.toSet(),
    val statusExtra: WidgetStatusExtra = WidgetStatusExtra.TEMPERATURE,
    val tapAction: WidgetTapAction = WidgetTapAction.CURRENT_STATE,
    val trendHours: Int = 24,
    val showYAxisLabels: Boolean = true,
    val trendMetric: HistoryMetric = HistoryMetric.LEVEL
) {
    /**
     * Selection never changes order, so a metric that is deselected and later reselected reappears
     * in its old slot from metricOrder.
     */
    val metrics: List<WidgetMetric>
        get() = metricOrder.filter { it in selectedMetrics }

    /**
     * Whether toggling [metric] in [selectedMetrics] keeps it within the 2...4
     * range.
     */
    fun canToggleMetric(metric: WidgetMetric): Boolean = if (metric in selectedMetrics) selectedMetrics.size > 2 else selectedMetrics.size < 4

    /**
     * A refused toggle returns this same instance. With two metrics selected, removing either is
     * refused; with four selected, adding any is refused.
     */
    fun toggleMetric(metric: WidgetMetric): WidgetConfiguration {
        if (!canToggleMetric(metric)) return this
        return if (metric in selectedMetrics) copy(selectedMetrics = selectedMetrics - metric) else copy(selectedMetrics = selectedMetrics + metric)
    }

    /**
     * Moves [metric] by [offset] positions within [metricOrder]; an out-of-range
     * source or destination index leaves the order unchanged.
     */
    fun moveMetric(metric: WidgetMetric, offset: Int): WidgetConfiguration {
        // indexOf gives -1 for a metric missing from the order, and the range check below rejects
        // it.
        val source = metricOrder.indexOf(metric)
        val destination = source + offset
        if (source !in metricOrder.indices || destination !in metricOrder.indices) return this
        val order = metricOrder.toMutableList()
        // Only two positions are exchanged. An offset of 1 from index 2 trades places with index
        // 3, while a larger offset swaps with the distant entry and leaves those in between where
        // they were.
        Collections.swap(order, source, destination)
        return copy(metricOrder = order)
    }

    /**
     * The size match plus containsAll together require every metric exactly once, ruling out both
     * duplicates and gaps.
     */
    fun isValid(): Boolean = backgroundOpacityPercent in 0..100 &&
        temperatureUnit in listOf(null, "celsius", "fahrenheit") &&
        selectedMetrics.size in 2..4 &&
        metricOrder.size == WidgetMetric.entries.size &&
        metricOrder.toSet().containsAll(WidgetMetric.entries) &&
        trendHours in listOf(24, 72, 168)

    // Persisted fields joined with '|'; multi-item fields use ','.
    internal fun encode(): String = listOf(
        "5", brightness?.name.orEmpty(), colorSource?.name.orEmpty(),
        temperatureUnit.orEmpty(), backgroundOpacityPercent.toString(),
        WidgetMetric.entries.filter { it in selectedMetrics }.joinToString(",") { it.name },
        statusExtra.name, tapAction.name,
        trendHours.toString(), showYAxisLabels.toString(),
        metricOrder.joinToString(",") { it.name }, trendMetric.name
    ).joinToString("|")

    companion object {
        // Only the tap action depends on the family; every other setting keeps its constructor
        // default.
        fun defaults(family: WidgetFamily) = WidgetConfiguration(
            tapAction = when (family) {
                WidgetFamily.STATUS -> WidgetTapAction.CURRENT_STATE
                WidgetFamily.MEASUREMENTS -> WidgetTapAction.MEASUREMENT
                WidgetFamily.TREND -> WidgetTapAction.HISTORY
            }
        )

        internal fun decode(encoded: String): WidgetConfiguration? = runCatching {
            val fields = encoded.split('|')
            // Only twelve fields with a leading version of 5 are accepted. Any parse exception,
            // such as a non-numeric field or an unknown enum name, is caught by runCatching and
            // becomes null.
            require(fields.size == 12 && fields[0].toInt() == 5)
            val metrics = fields[5].split(',').map(WidgetMetric::valueOf)
            // Duplicate selected names would silently collapse in toSet, so they are rejected
            // here; duplicates in metricOrder fail isValid instead.
            require(metrics.distinct().size == metrics.size)
            WidgetConfiguration(
                brightness = fields[1].ifEmpty { null }?.let(Brightness::valueOf),
                colorSource = fields[2].ifEmpty { null }?.let(ColorSource::valueOf),
                temperatureUnit = fields[3].ifEmpty { null },
                backgroundOpacityPercent = fields[4].toInt(),
                selectedMetrics = metrics.toSet(),
                statusExtra = WidgetStatusExtra.valueOf(fields[6]),
                tapAction = WidgetTapAction.valueOf(fields[7]),
                trendHours = fields[8].toInt(), showYAxisLabels = fields[9].toBooleanStrict(),
                metricOrder = fields[10].split(',').map(WidgetMetric::valueOf),
                trendMetric = HistoryMetric.valueOf(fields[11])
            ).takeIf(WidgetConfiguration::isValid)
        }.getOrNull()
    }
}
