/*
 * Reduces a stream of history rows into a chart model for one metric and viewport. Callers feed
 * rows through add in order, then call model once. Each row becomes a HistoryPoint with a segment
 * number, is placed in one of bucketCount time buckets, and is kept verbatim while the raw list
 * stays within rawLimit + 2 points. Once that list overflows, model instead rebuilds the series
 * from each bucket's representative points. Only rows inside the viewport feed the row count, the
 * min/max range and the per-bucket event summaries.
 */
package codes.swistak.batterymonitor.logs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.ranges.RangesKt;

public final class DetailedHistoryReducer {
    public final HistoryRangeState range;
    public final HistoryRangeState viewport;
    public final HistoryMetric metric;
    /**
     * May be null; it is passed unchanged to historyHasTimeGap on every non-null value.
     */
    public final Long gapThresholdMillis;
    public final int width;
    public final int bucketCount;
    public final int rawLimit;
    public final Bucket[] buckets;
    /**
     * Keyed by (bucket index, status code), so repeated events of one status within a bucket merge
     * into one entry.
     */
    public final Map<Pair<Integer, Integer>, DetailedHistoryEvent> events = new LinkedHashMap<>();
    public final ArrayList<HistoryPoint> observations;
    /**
     * Starts true and is cleared once the raw list overflows; nothing sets it back to true.
     */
    public boolean raw;
    /**
     * The last point added, visible or not, used both for the time-gap test and as the "before
     * event" neighbour handed to buckets.
     */
    public HistoryPoint previous;
    public long segment;
    /**
     * count, minimum and maximum cover only rows whose time the viewport contains; buckets receive
     * every row.
     */
    public long count;
    public Double minimum;
    public Double maximum;

    public DetailedHistoryReducer(
            HistoryRangeState range,
            HistoryRangeState viewport,
            HistoryMetric metric,
            int width,
            Long gapThresholdMillis
    ) {
        this.range = range;
        this.viewport = viewport;
        this.metric = metric;
        this.gapThresholdMillis = gapThresholdMillis;
        // For example, width 300 gives 100 buckets and a raw limit of max(256, 600) = 600; width 0
        // is coerced to 1, giving one bucket and a raw limit of 256.
        this.width = RangesKt.coerceIn(width, 1, 4096);
        this.bucketCount = RangesKt.coerceAtLeast(this.width / 3, 1);
        this.rawLimit = Math.max(256, this.width << 1);
        Bucket[] createdBuckets = new Bucket[this.bucketCount];
        for (int i = 0; i < this.bucketCount; i++) {
            createdBuckets[i] = new Bucket();
        }
        this.buckets = createdBuckets;
        // Sized to the overflow threshold: the list may hold up to rawLimit + 2 points before
        // being dropped.
        this.observations = new ArrayList<>(this.rawLimit + 2);
        this.raw = true;
    }

    public final void add(HistoryRecord row) {
        LogRecord record = row.getRecord();
        boolean visible = viewport.contains(record.getTime());
        Double value = HistoryModelKt.historyObservationValue(metric, record);
        // A missing value always starts a new segment, so the points before and after it carry
        // different segment numbers.
        if (value == null) {
            segment = segment + 1L;
        } else {
            HistoryKey previousKey = previous == null ? null : previous.getKey();
            Long previousTime = previousKey == null ? null : previousKey.getTime();
            // The gap is measured from the previous point's time even when that point had no
            // value.
            if (HistoryModelKt.historyHasTimeGap(previousTime, record.getTime(), gapThresholdMillis)) {
                segment = segment + 1L;
            }
        }

        HistoryPoint point = new HistoryPoint(row.getKey(), value, segment);
        Integer status = HistoryModelKt.historyEventCode(record.getStatus());
        Integer eventIndex = HistoryEvent.Companion.indexFor(status);
        // Rows outside the viewport give a relative position below 0 or at or above 1 and are
        // clamped into the first or last bucket. Example: viewport 0..1000 with 100 buckets and
        // time 505 gives 0.505 × 100 = 50.5, so bucket 50.
        double relative = (double) (record.getTime() - viewport.getStart())
                / (double) (viewport.getEnd() - viewport.getStart());
        int bucketIndex = RangesKt.coerceIn((int) (relative * bucketCount), 0, bucketCount - 1);
        buckets[bucketIndex].add(point, eventIndex, previous);

        if (raw) {
            observations.add(point);
            // Overflow discards the raw list for good; later rows only go into buckets.
            if (observations.size() > rawLimit + 2) {
                observations.clear();
                raw = false;
            }
        }
        if (visible) {
            count = count + 1L;
            if (value != null) {
                minimum = minimum == null ? value : Math.min(minimum, value);
                maximum = maximum == null ? value : Math.max(maximum, value);
            }
            if (status != null) {
                Pair<Integer, Integer> key = TuplesKt.to(bucketIndex, status);
                DetailedHistoryEvent existing = events.get(key);
                // Keeps the key of the first row of this bucket and status, the time of the latest
                // one, and a running count.
                events.put(
                        key,
                        new DetailedHistoryEvent(
                                existing == null ? row.getKey() : existing.getKey(),
                                record.getTime(),
                                (existing == null ? 0L : existing.getCount()) + 1L,
                                status
                        )
                );
            }
        }
        // Updated last so that the bucket call above still received the point that came before
        // this row.
        previous = point;
    }

    public final DetailedHistoryChartModel model() {
        List<HistoryPoint> chartObservations;
        if (raw) {
            chartObservations = observations;
        } else {
            ArrayList<HistoryPoint> points = new ArrayList<>();
            for (Bucket bucket : buckets) {
                CollectionsKt.addAll(points, bucket.points());
            }
            // A point can appear several times, for instance as both first and minimum, or as
            // another bucket's before-event neighbour, so duplicates are dropped by key, keeping
            // the first copy.
            HashSet<HistoryKey> keys = new HashSet<>();
            ArrayList<HistoryPoint> distinct = new ArrayList<>();
            for (HistoryPoint point : points) {
                if (keys.add(point.getKey())) {
                    distinct.add(point);
                }
            }
            // Ordered by time, with id breaking ties, to restore chronological order across
            // buckets.
            chartObservations = CollectionsKt.sortedWith(
                    distinct,
                    ComparisonsKt.compareBy(
                            (HistoryPoint item) -> item.getKey().getTime(),
                            (HistoryPoint item) -> item.getKey().getId()
                    )
            );
        }
        return new DetailedHistoryChartModel(
                range,
                viewport,
                metric,
                count,
                chartObservations,
                CollectionsKt.sortedWith(
                        events.values(),
                        ComparisonsKt.compareBy(
                                (DetailedHistoryEvent item) -> item.getKey().getTime(),
                                (DetailedHistoryEvent item) -> item.getKey().getId()
                        )
                ),
                minimum,
                maximum,
                raw
        );
    }

    /**
     * Holds the representative points of one time slice: the ends, the extremes, the first missing
     * value, and for each of three event slots the first and last event points and the points just
     * before them.
     */
    public static final class Bucket {
        public HistoryPoint first;
        public HistoryPoint last;
        public HistoryPoint minimum;
        public HistoryPoint maximum;
        public HistoryPoint missing;
        public final HistoryPoint[] eventFirst = new HistoryPoint[3];
        public final HistoryPoint[] eventLast = new HistoryPoint[3];
        public final HistoryPoint[] beforeEventFirst = new HistoryPoint[3];
        public final HistoryPoint[] beforeEventLast = new HistoryPoint[3];

        public final void add(HistoryPoint point, Integer eventIndex, HistoryPoint previous) {
            if (first == null) first = point;
            last = point;
            if (eventIndex != null) {
                if (eventFirst[eventIndex] == null) {
                    eventFirst[eventIndex] = point;
                    // The preceding point may lie in an earlier bucket or be null for the very
                    // first row.
                    beforeEventFirst[eventIndex] = previous;
                }
                eventLast[eventIndex] = point;
                beforeEventLast[eventIndex] = previous;
            }
            Double value = point.getValue();
            // Points without a value never affect minimum or maximum; only the first of them is
            // kept.
            if (value == null) {
                if (missing == null) missing = point;
                return;
            }
            // Strict comparisons keep the earliest point when several share the extreme value.
            if (minimum == null || value < minimum.getValue()) minimum = point;
            if (maximum == null || value > maximum.getValue()) maximum = point;
        }

        /**
         * The result can list one point more than once; model removes those duplicates.
         */
        public final List<HistoryPoint> points() {
            return CollectionsKt.plus(
                    CollectionsKt.plus(
                            CollectionsKt.plus(
                                    CollectionsKt.plus(
                                            CollectionsKt.listOfNotNull(first, minimum, maximum, last, missing),
                                            ArraysKt.filterNotNull(eventFirst)
                                    ),
                                    ArraysKt.filterNotNull(eventLast)
                            ),
                            ArraysKt.filterNotNull(beforeEventFirst)
                    ),
                    ArraysKt.filterNotNull(beforeEventLast)
            );
        }
    }
}
