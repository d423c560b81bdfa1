/*
 * Stand-in for MPAndroidChart's Entry (the chart library is not served here): one point of a data
 * set, with an optional icon and a payload for the caller.
 */
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

public class Entry {
    private float x;
    private float y;
    private Drawable icon;
    private Object data;

    public Entry(float x, float y) {
        this(x, y, null, null);
    }

    public Entry(float x, float y, Drawable icon, Object data) {
        this.x = x;
        this.y = y;
        this.icon = icon;
        this.data = data;
    }

    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
    public Drawable getIcon() { return icon; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
}
