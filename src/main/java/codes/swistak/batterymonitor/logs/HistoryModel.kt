/*
 * Builds history queries and reduces history rows into chart models. Ranges filter on time with
 * the range's end rule; lists page by (time, _id) from an anchor record. A chart series starts a
 * new segment at every missing value and wherever two records lie further apart than the chart
 * gap threshold, so no line is drawn across either.
 */
package codes.swistak.batterymonitor.logs

private const val selectedColumns =
    "_id, status, charge, time, temperature, voltage, current, remaining_charge_uah"

/**
 * Rows of the range, ordered by time and id. filters keeps only events of the given kinds, and
 * revealedId keeps that row as well even when no filter matches it. With an anchor the page starts
 * after the anchor in the chosen direction, or at it with includeAnchor.
 */
fun historyQuery(
    state: HistoryRangeState,
    filters: Set<HistoryFilter> = emptySet(),
    ascending: Boolean = true,
    anchor: HistoryKey? = null,
    resultLimit: Int? = null,
    includeAnchor: Boolean = false,
    revealedId: Long? = null,
): HistoryQuery {
    val clauses = mutableListOf("time >= ?", "time ${state.endOperator} ?")
    val args = mutableListOf(state.start.toString(), state.end.toString())
    if (filters.isNotEmpty()) {
        val events = filters.map { filter ->
            args.add(filter.code.toString())
            // A fresh status (age 0) is below 100; its ones digit is the battery state.
            if (filter.code < 0) "status = ?" else "(status >= 0 AND status < 100 AND status % 10 = CAST(? AS INTEGER))"
        }.toMutableList()
        if (revealedId != null) {
            events.add("_id = ?")
            args.add(revealedId.toString())
        }
        clauses.add(events.joinToString(" OR ", "(", ")"))
    }
    if (anchor != null) {
        val operator = (if (ascending) ">" else "<") + if (includeAnchor) "=" else ""
        clauses.add("(time ${if (ascending) ">" else "<"} ? OR (time = ? AND _id $operator ?))")
        args.addAll(listOf(anchor.time.toString(), anchor.time.toString(), anchor.id.toString()))
    }
    val order = if (ascending) "ASC" else "DESC"
    var sql = "SELECT $selectedColumns FROM logs WHERE ${clauses.joinToString(" AND ")} ORDER BY time $order, _id $order"
    if (resultLimit != null) {
        sql += " LIMIT ?"
        args.add(resultLimit.toString())
    }
    return HistoryQuery(sql, args.toTypedArray())
}

/**
 * Series of the given metrics over the range's rows, with the event runs among them. With a key,
 * only rows up to and including that record are used.
 */
internal fun historyChart(
    state: HistoryRangeState,
    records: Sequence<HistoryRecord>,
    key: HistoryKey? = null,
    metrics: Collection<HistoryMetric> = HistoryMetric.entries,
    gapMillis: Long? = null,
): HistoryChartModel {
    val points = metrics.associateWith { mutableListOf<HistoryPoint>() }
    val segments = metrics.associateWith { 0L }.toMutableMap()
    val events = mutableListOf<HistoryEvent>()
    var count = 0L
    var previousTime: Long? = null
    var previousCode: Int? = null
    for (row in records) {
        if (key != null && row.key > key) break
        val record = row.record
        count++
        val gap = historyHasTimeGap(previousTime, record.time, gapMillis)
        for (metric in metrics) {
            val value = historyObservationValue(metric, record)
            if (value == null || gap) segments[metric] = segments.getValue(metric) + 1
            points.getValue(metric).add(HistoryPoint(row.key, value, segments.getValue(metric)))
        }
        // Consecutive rows with the same event code form one run.
        val code = historyEventCode(record.status)
        val last = events.lastOrNull()
        if (code != null) {
            if (last != null && previousCode == code) {
                events[events.lastIndex] = last.copy(last = record.time, count = last.count + 1)
            } else {
                events.add(HistoryEvent(record.time, record.time, 1, code))
            }
        }
        previousCode = code
        previousTime = record.time
    }
    return HistoryChartModel(
        state,
        count,
        points.mapValues { (_, series) ->
            val values = series.mapNotNull { it.value }
            HistorySeries(series, values.minOrNull(), values.maxOrNull())
        },
        events,
    )
}

/** One detailed chart model per metric, reduced for a chart pixelWidth pixels wide. */
internal fun detailedHistoryCharts(
    range: HistoryRangeState,
    viewport: HistoryRangeState,
    metrics: List<HistoryMetric>,
    pixelWidth: Int,
    records: Sequence<HistoryRecord>,
    gapMillis: Long?,
): Map<HistoryMetric, DetailedHistoryChartModel> {
    val reducers = metrics.associateWith { DetailedHistoryReducer(range, viewport, it, pixelWidth, gapMillis) }
    // The rows can be read only once, so every reducer takes each row in turn.
    records.forEach { row -> reducers.values.forEach { it.add(row) } }
    return reducers.mapValues { (_, reducer) -> reducer.model() }
}

/** Per metric, how many rows hold a value and the smallest and largest of those values. */
internal fun detailedHistoryBounds(
    metrics: List<HistoryMetric>,
    records: Sequence<HistoryRecord>,
): Map<HistoryMetric, DetailedHistoryBounds> {
    val bounds = metrics.associateWith { DetailedHistoryBounds(0, null, null) }.toMutableMap()
    records.forEach { row ->
        for (metric in metrics) {
            val value = historyObservationValue(metric, row.record) ?: continue
            val current = bounds.getValue(metric)
            bounds[metric] = DetailedHistoryBounds(
                current.count + 1,
                current.min?.coerceAtMost(value) ?: value,
                current.max?.coerceAtLeast(value) ?: value,
            )
        }
    }
    return bounds
}

/**
 * The span chart x values are measured from: the viewport widened by two viewport widths on each
 * side, kept inside the range. Measuring from near the viewport keeps float x values precise
 * however long the range is.
 */
fun detailedHistoryCoordinateRange(range: HistoryRangeState, viewport: HistoryRangeState): HistoryRangeState {
    val margin = (viewport.end - viewport.start).coerceAtMost(Long.MAX_VALUE / 4) * 2
    val start = if (viewport.start - range.start > margin) viewport.start - margin else range.start
    val end = if (range.end - viewport.end > margin) viewport.end + margin else range.end
    return HistoryRangeState(start, end)
}

fun historyObservationValue(metric: HistoryMetric, record: LogRecord): Double? = metric.value(record)

/** True when both times are known and lie further apart than the threshold; null never gaps. */
fun historyHasTimeGap(previousTime: Long?, time: Long, gapThresholdMillis: Long?): Boolean =
    previousTime != null && gapThresholdMillis != null && time - previousTime > gapThresholdMillis

/**
 * The event a status records: -1 for a boot, and for a fresh status (age 0) 2 when charging
 * started or 0 when the charger was disconnected. Any other status is no event.
 */
fun historyEventCode(status: Int): Int? {
    if (status == -1) return -1
    if (status < 0) return null
    val (batteryState, _, statusAge) = LogDatabase.decodeStatus(status)
    return batteryState.takeIf { statusAge == 0 && (it == 2 || it == 0) }
}

/** The exclusive end of a range whose last record is at time; Long.MAX_VALUE stays itself. */
fun historyExclusiveEnd(time: Long): Long = if (time == Long.MAX_VALUE) time else time + 1

/**
 * Converts the stored chart gap setting in minutes to milliseconds. "never" turns gaps off; a
 * missing or unreadable value uses the default of 20 minutes.
 */
fun chartGapThresholdMillis(timeout: String?): Long? {
    if (timeout == "never") return null
    val minutes = timeout?.toLongOrNull()?.takeIf { it > 0 } ?: 20L
    return minutes * 60_000L
}
