/*
 * Stand-in for MPAndroidChart's MoveViewJob (the chart library is not served here): moves a
 * chart's viewport so that the given value lands at the top left corner of its content.
 */
package com.github.mikephil.charting.jobs;

import android.view.View;

import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class MoveViewJob implements Runnable {
    private final ViewPortHandler viewPortHandler;
    private final float xValue;
    private final float yValue;
    private final Transformer transformer;
    private final View view;

    private MoveViewJob(ViewPortHandler viewPortHandler, float xValue, float yValue, Transformer transformer, View view) {
        this.viewPortHandler = viewPortHandler;
        this.xValue = xValue;
        this.yValue = yValue;
        this.transformer = transformer;
        this.view = view;
    }

    public static MoveViewJob getInstance(ViewPortHandler viewPortHandler, float xValue, float yValue, Transformer transformer, View view) {
        return new MoveViewJob(viewPortHandler, xValue, yValue, transformer, view);
    }

    @Override
    public void run() {
        float dx = viewPortHandler.getContentLeft() - transformer.pixelX(xValue);
        float dy = viewPortHandler.getContentTop() - transformer.pixelY(yValue);
        viewPortHandler.translate(dx, dy);
        view.invalidate();
    }
}
