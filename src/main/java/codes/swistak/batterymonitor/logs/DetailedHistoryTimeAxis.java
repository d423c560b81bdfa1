/*
 * Maps between record times in milliseconds and float x positions measured in seconds from the
 * start of a HistoryRangeState, and back.
 */
package codes.swistak.batterymonitor.logs;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class DetailedHistoryTimeAxis {
    public static final int $stable = HistoryRangeState.$stable;
    public final HistoryRangeState range;

    public DetailedHistoryTimeAxis(HistoryRangeState range) {
        this.range = range;
    }

    public final float x(long time) {
        // Seconds relative to the range start rather than epoch milliseconds as a float.
        return (float) ((double) (time - range.getStart()) / 1_000.0);
    }

    /**
     * Inverts x: a non-finite input yields the range start, and anything else is clamped to
     * [start, end]. Example: start 1000 and x = 2.5 give 2500 ms, so 3500. The final cap keeps the
     * offset within the span should double rounding of a large span exceed it.
     */
    public final long time(float x) {
        if (!Float.isFinite(x)) {
            return range.getStart();
        }

        double milliseconds = (double) x * 1_000.0;
        double clamped = RangesKt.coerceIn(
                milliseconds,
                0.0,
                (double) (range.getEnd() - range.getStart())
        );
        long offset = RangesKt.coerceAtMost(
                MathKt.roundToLong(clamped),
                range.getEnd() - range.getStart()
        );
        return range.getStart() + offset;
    }
}
