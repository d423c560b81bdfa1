/*
 * Stand-in for MPAndroidChart's Entry (the chart library is not served here): one point of a data
 * set with a payload for the caller. This chart draws no entry icons; the app passes none.
 */
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

public class Entry {
    private final float x;
    private final float y;
    private final Object data;

    public Entry(float x, float y, Drawable icon, Object data) {
        this.x = x;
        this.y = y;
        this.data = data;
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public Object getData() { return data; }
}
