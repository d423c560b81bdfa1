/*
 * Stand-in for MPAndroidChart's Transformer (the chart library is not served here): maps chart
 * values of one axis pair to pixels and back through the value ranges and the viewport's zoom and
 * pan.
 */
package com.github.mikephil.charting.utils;

public class Transformer {
    private final ViewPortHandler viewPortHandler;
    private float xMin;
    private float xRange = 1f;
    private float yMin;
    private float yRange = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        this.viewPortHandler = viewPortHandler;
    }

    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        xMin = xChartMin;
        xRange = deltaX > 0f ? deltaX : 1f;
        yMin = yChartMin;
        yRange = deltaY > 0f ? deltaY : 1f;
    }

    public float pixelX(float x) {
        ViewPortHandler h = viewPortHandler;
        return h.getContentLeft() + (x - xMin) / xRange * h.getContentWidth() * h.getScaleX() + h.getTransX();
    }

    public float pixelY(float y) {
        ViewPortHandler h = viewPortHandler;
        return h.getContentTop() + (yMin + yRange - y) / yRange * h.getContentHeight() * h.getScaleY() + h.getTransY();
    }

    /** Writes the values at the pixel (x, y) into out. */
    public void getValuesByTouchPoint(float x, float y, MPPointD out) {
        ViewPortHandler h = viewPortHandler;
        float width = h.getContentWidth() * h.getScaleX();
        float height = h.getContentHeight() * h.getScaleY();
        out.x = width <= 0f ? xMin : xMin + (x - h.getContentLeft() - h.getTransX()) / width * xRange;
        out.y = height <= 0f ? yMin : yMin + yRange - (y - h.getContentTop() - h.getTransY()) / height * yRange;
    }

    public MPPointD getValuesByTouchPoint(float x, float y) {
        MPPointD out = new MPPointD(0.0, 0.0);
        getValuesByTouchPoint(x, y, out);
        return out;
    }
}
