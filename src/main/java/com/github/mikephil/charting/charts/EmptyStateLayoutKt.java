/*
 * Turns a clock time into a value that repeats and stays between 0.3 and 1.
 */
package com.github.mikephil.charting.charts;

import kotlin.ranges.RangesKt;

public final class EmptyStateLayoutKt {

    // Sine pulse with a 1400 ms period, oscillating around 0.65
    public static final float loadingPulse(long time) {
        // Time 350 gives phase 0.25 and sine 1, so the value peaks at 1.0. Negative times give
        // negative phases but stay in range.
        double phase = (time % 1400L) / 1400.0;
        float value = (float) Math.sin(phase * 2.0 * Math.PI) * 0.35f + 0.65f;
        return RangesKt.coerceIn(value, 0.3f, 1f);
    }

}
