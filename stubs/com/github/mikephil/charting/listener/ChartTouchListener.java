/*
 * Stand-in for MPAndroidChart's ChartTouchListener (the chart library is not served here): the
 * touch handler of a chart, with the kinds of gesture it reports.
 */
package com.github.mikephil.charting.listener;

import android.view.View;

public abstract class ChartTouchListener implements View.OnTouchListener {
    public enum ChartGesture {
        NONE, DRAG, X_ZOOM, Y_ZOOM, PINCH_ZOOM, ROTATE, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING
    }

    protected ChartGesture lastGesture = ChartGesture.NONE;

    public ChartGesture getLastGesture() {
        return lastGesture;
    }
}
