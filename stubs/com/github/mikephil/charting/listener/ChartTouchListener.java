/*
 * Stand-in for MPAndroidChart's ChartTouchListener (the chart library is not served here): the
 * touch handler of a chart, with the kinds of gesture it reports.
 */
package com.github.mikephil.charting.listener;

import android.view.View;

public abstract class ChartTouchListener implements View.OnTouchListener {
    public enum ChartGesture {
        NONE, DRAG, PINCH_ZOOM, SINGLE_TAP, DOUBLE_TAP, FLING
    }

    protected ChartGesture lastGesture = ChartGesture.NONE;
}
