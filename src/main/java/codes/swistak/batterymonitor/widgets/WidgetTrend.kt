/*
 * Turns one metric's series from a history chart model into widget trend data. It copies the range
 * bounds, min and max, and events, and reduces each point to its key time, value and segment.
 */
package codes.swistak.batterymonitor.widgets

import codes.swistak.batterymonitor.logs.HistoryChartModel
import codes.swistak.batterymonitor.logs.HistoryEvent
import codes.swistak.batterymonitor.logs.HistoryMetric

internal data class WidgetTrend(
    val rangeStart: Long,
    val rangeEnd: Long,
    val points: List<WidgetTrendPoint>,
    val min: Double?,
    val max: Double?,
    val events: List<HistoryEvent>,
    val metric: codes.swistak.batterymonitor.logs.HistoryMetric,
) {
    companion object {
        fun fromHistory(model: HistoryChartModel, metric: HistoryMetric): WidgetTrend {
            // getValue throws if the model has no series for this metric, so callers must ask only
            // for metrics the model contains.
            val series = model.series.getValue(metric)
            return WidgetTrend(
                rangeStart = model.range.start,
                rangeEnd = model.range.end,
                points = series.points.map { WidgetTrendPoint(it.key.time, it.value, it.segment) },
                min = series.min,
                max = series.max,
                events = model.events,
                metric = metric,
            )
        }
    }
}
