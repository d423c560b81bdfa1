/*
 * Stand-in for MPAndroidChart's AxisBase (the chart library is not served here): an axis's range,
 * its label count, granularity and formatter, and its grid and axis line. computeLabels picks the
 * label values between two values as multiples of a step of a round size no smaller than the
 * granularity.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {
    protected float axisMinimum;
    protected float axisMaximum = 1f;
    protected boolean customMinimum;
    protected boolean customMaximum;
    protected int labelCount = 6;
    protected float granularity;
    protected boolean drawGridLines = true;
    protected boolean drawAxisLine = true;
    protected int gridColor = Color.GRAY;
    protected ValueFormatter valueFormatter;

    public float getAxisMinimum() { return axisMinimum; }

    public void setAxisMinimum(float minimum) {
        customMinimum = true;
        axisMinimum = minimum;
    }

    public float getAxisMaximum() { return axisMaximum; }

    public void setAxisMaximum(float maximum) {
        customMaximum = true;
        axisMaximum = maximum;
    }

    public float getAxisRange() { return Math.abs(axisMaximum - axisMinimum); }

    /** Takes the data's extent for each end that has no custom value. */
    public void calculate(float dataMin, float dataMax) {
        float min = customMinimum ? axisMinimum : dataMin;
        float max = customMaximum ? axisMaximum : dataMax;
        if (min == max) {
            min -= 1f;
            max += 1f;
        }
        axisMinimum = min;
        axisMaximum = max;
    }

    public int getLabelCount() { return labelCount; }
    public void setLabelCount(int count) { labelCount = Math.max(2, Math.min(25, count)); }
    public float getGranularity() { return granularity; }
    public void setGranularity(float granularity) { this.granularity = granularity; }
    public boolean isDrawGridLinesEnabled() { return drawGridLines; }
    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }
    public void setDrawGridLinesEnabled(boolean enabled) { drawGridLines = enabled; }
    public boolean isDrawAxisLineEnabled() { return drawAxisLine; }
    public void setDrawAxisLine(boolean enabled) { drawAxisLine = enabled; }
    public void setDrawAxisLineEnabled(boolean enabled) { drawAxisLine = enabled; }
    public int getGridColor() { return gridColor; }
    public void setGridColor(int color) { gridColor = color; }
    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }

    public ValueFormatter getValueFormatter() {
        return valueFormatter != null ? valueFormatter : new DefaultValueFormatter(2);
    }

    /**
     * The label values between min and max: multiples of a round step, for example 0, 25, 50, 75,
     * 100 for 0..100 and 5 labels.
     */
    public List<Float> computeLabels(float min, float max) {
        List<Float> labels = new ArrayList<>();
        float range = max - min;
        if (!(range > 0f) || Float.isInfinite(range)) return labels;
        double raw = range / (double) Math.max(1, labelCount - 1);
        if (granularity > 0f && raw < granularity) raw = granularity;
        double magnitude = Math.pow(10.0, Math.floor(Math.log10(raw)));
        double step = magnitude;
        for (double factor : new double[] {1.0, 2.0, 2.5, 5.0, 10.0}) {
            step = factor * magnitude;
            if (step >= raw) break;
        }
        double first = Math.ceil(min / step) * step;
        for (double value = first; value <= max + step * 1e-6 && labels.size() < 50; value += step) {
            labels.add((float) value);
        }
        return labels;
    }
}
