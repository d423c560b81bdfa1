/*
 * Stand-in for MPAndroidChart's ComponentBase (the chart library is not served here): what every
 * chart component shares, whether it is drawn and the text it draws with.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

public abstract class ComponentBase {
    protected boolean enabled = true;
    protected int textColor = Color.BLACK;
    protected float textSize = 10f;
    protected Typeface typeface;

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public int getTextColor() { return textColor; }
    public void setTextColor(int color) { textColor = color; }
    /** The text size in dp; the chart converts it to pixels. */
    public float getTextSize() { return textSize; }
    public void setTextSize(float size) { textSize = size; }
    public Typeface getTypeface() { return typeface; }
    public void setTypeface(Typeface typeface) { this.typeface = typeface; }
}
