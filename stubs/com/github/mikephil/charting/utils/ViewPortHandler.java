/*
 * Stand-in for MPAndroidChart's ViewPortHandler (the chart library is not served here): the chart
 * size, the content rectangle inside the axis offsets, and the zoom and pan of the content as a
 * scale and a translation per axis. A zoomed content of scale s is s times the content width, and
 * the translation (never positive) says how far it is moved left or up; the limits keep the
 * content covering the whole content rectangle.
 */
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
    private float chartWidth;
    private float chartHeight;
    private float offsetLeft;
    private float offsetTop;
    private float offsetRight;
    private float offsetBottom;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float transX;
    private float transY;
    private float minScaleX = 1f;
    private float maxScaleX = Float.MAX_VALUE;
    private float minScaleY = 1f;
    private float maxScaleY = Float.MAX_VALUE;

    public void setChartDimens(float width, float height) {
        chartWidth = width;
        chartHeight = height;
        limit();
    }

    public boolean hasChartDimens() {
        return chartWidth > 0f && chartHeight > 0f;
    }

    public void restrainViewPort(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
        limit();
    }

    public float getChartWidth() { return chartWidth; }
    public float getContentLeft() { return offsetLeft; }
    public float getContentTop() { return offsetTop; }
    public float getContentRight() { return chartWidth - offsetRight; }
    public float getContentBottom() { return chartHeight - offsetBottom; }
    public float getContentWidth() { return Math.max(0f, getContentRight() - getContentLeft()); }
    public float getContentHeight() { return Math.max(0f, getContentBottom() - getContentTop()); }
    public float getContentCenterX() { return getContentLeft() + getContentWidth() / 2f; }
    public float getContentCenterY() { return getContentTop() + getContentHeight() / 2f; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getTransX() { return transX; }
    public float getTransY() { return transY; }

    public void setMinimumScaleX(float scale) {
        minScaleX = Math.max(1f, scale);
        limit();
    }

    public void setMaximumScaleX(float scale) {
        maxScaleX = scale <= 0f ? Float.MAX_VALUE : scale;
        limit();
    }

    public void setMaximumScaleY(float scale) {
        maxScaleY = scale <= 0f ? Float.MAX_VALUE : scale;
        limit();
    }

    /** Scales by the factors around the pixel (x, y), which stays where it is. */
    public void zoom(float factorX, float factorY, float x, float y) {
        float left = getContentLeft();
        float top = getContentTop();
        float newScaleX = clamp(scaleX * factorX, minScaleX, Math.max(minScaleX, maxScaleX));
        float newScaleY = clamp(scaleY * factorY, minScaleY, Math.max(minScaleY, maxScaleY));
        transX = (x - left) - (x - left - transX) * newScaleX / scaleX;
        transY = (y - top) - (y - top - transY) * newScaleY / scaleY;
        scaleX = newScaleX;
        scaleY = newScaleY;
        limit();
    }

    public void translate(float dx, float dy) {
        transX += dx;
        transY += dy;
        limit();
    }

    public void fitScreen() {
        scaleX = 1f;
        scaleY = 1f;
        transX = 0f;
        transY = 0f;
        limit();
    }

    public boolean isFullyZoomedOut() {
        return scaleX <= minScaleX && scaleY <= minScaleY;
    }

    private void limit() {
        scaleX = clamp(scaleX, minScaleX, Math.max(minScaleX, maxScaleX));
        scaleY = clamp(scaleY, minScaleY, Math.max(minScaleY, maxScaleY));
        transX = clamp(transX, -getContentWidth() * (scaleX - 1f), 0f);
        transY = clamp(transY, -getContentHeight() * (scaleY - 1f), 0f);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
