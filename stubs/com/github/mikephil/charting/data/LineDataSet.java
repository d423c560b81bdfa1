/*
 * Stand-in for MPAndroidChart's LineDataSet (the chart library is not served here): the entries
 * of one line, sorted by x, with the label, axis and drawing options the chart uses. Colours are
 * picked by index with the project's colorAt.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds a copy of one line's entries in x order, which the chart reads together with its drawing
 * settings.
 */
public class LineDataSet {
    /** How points are joined; this chart draws straight lines. */
    public enum Mode { LINEAR }

    private final List<Entry> entries;
    private final String label;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private List<Integer> colors = new ArrayList<>(Collections.singletonList(Color.rgb(140, 234, 255)));
    private int circleColor = Color.rgb(140, 234, 255);
    private int circleHoleColor = Color.WHITE;
    private int highlightColor = Color.rgb(255, 187, 115);
    /**
     * MPAndroidChart starts a line with width 2.5, circle radius 8 and hole radius 4, not these
     * smaller defaults.
     */
    private float lineWidth = 1f;
    private float circleRadius = 4f;
    private float circleHoleRadius = 2f;
    private float highlightCircleRadius = 4f;
    private Mode mode = Mode.LINEAR;
    private boolean visible = true;
    private boolean drawCircles = true;
    private boolean drawCircleHole = true;
    private boolean drawHighlightCircle;
    private boolean horizontalHighlightIndicator = true;
    private DashPathEffect dashPathEffect;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = new ArrayList<>(entries == null ? Collections.<Entry>emptyList() : entries);
        // MPAndroidChart keeps the caller's list as given and expects it already in x order, while
        // this stub copies and sorts it.
        this.entries.sort(Comparator.comparingDouble(Entry::getX));
        this.label = label;
    }

    public List<Entry> getEntries() { return entries; }
    public int getEntryCount() { return entries.size(); }
    public String getLabel() { return label; }
    public YAxis.AxisDependency getAxisDependency() { return axisDependency; }
    public void setAxisDependency(YAxis.AxisDependency dependency) { axisDependency = dependency; }
    public void setColor(int color) { colors = new ArrayList<>(Collections.singletonList(color)); }
    public int getColor() { return BaseDataSetKt.colorAt(colors, 0); }
    public int getCircleColor() { return circleColor; }
    public void setCircleColor(int color) { circleColor = color; }
    public int getCircleHoleColor() { return circleHoleColor; }
    public void setCircleHoleColor(int color) { circleHoleColor = color; }
    public int getHighlightColor() { return highlightColor; }
    public void setHighlightColor(int color) { highlightColor = color; }
    public float getLineWidth() { return lineWidth; }
    public void setLineWidth(float width) { lineWidth = width; }
    public float getCircleRadius() { return circleRadius; }
    public void setCircleRadius(float radius) { circleRadius = radius; }
    public float getCircleHoleRadius() { return circleHoleRadius; }
    public void setCircleHoleRadius(float radius) { circleHoleRadius = radius; }
    public float getHighlightCircleRadius() { return highlightCircleRadius; }
    public void setHighlightCircleRadius(float radius) { highlightCircleRadius = radius; }
    public Mode getMode() { return mode; }
    public void setMode(Mode mode) { this.mode = mode; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    /** This chart draws no value texts beside the points, so there is nothing to switch. */
    public void setDrawValuesEnabled(boolean enabled) { }
    public boolean isDrawCirclesEnabled() { return drawCircles; }
    public void setDrawCirclesEnabled(boolean enabled) { drawCircles = enabled; }
    public boolean isDrawCircleHoleEnabled() { return drawCircleHole; }
    public void setDrawCircleHoleEnabled(boolean enabled) { drawCircleHole = enabled; }
    public boolean isDrawHighlightCircleEnabled() { return drawHighlightCircle; }
    public void setDrawHighlightCircleEnabled(boolean enabled) { drawHighlightCircle = enabled; }
    public boolean isHorizontalHighlightIndicatorEnabled() { return horizontalHighlightIndicator; }
    public void setHorizontalHighlightIndicatorEnabled(boolean enabled) { horizontalHighlightIndicator = enabled; }
    public DashPathEffect getDashPathEffect() { return dashPathEffect; }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dashPathEffect = new DashPathEffect(new float[] {lineLength, spaceLength}, phase);
    }

    /**
     * With no entries, the x bounds give 0 and the y bounds give infinities here, where
     * MPAndroidChart gives Float.MAX_VALUE and its negative.
     */
    public float getXMin() { return entries.isEmpty() ? 0f : entries.get(0).getX(); }
    public float getXMax() { return entries.isEmpty() ? 0f : entries.get(entries.size() - 1).getX(); }

    public float getYMin() {
        float min = Float.POSITIVE_INFINITY;
        for (Entry entry : entries) min = Math.min(min, entry.getY());
        return min;
    }

    public float getYMax() {
        float max = Float.NEGATIVE_INFINITY;
        for (Entry entry : entries) max = Math.max(max, entry.getY());
        return max;
    }
}
