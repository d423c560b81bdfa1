/*
 * Stand-in for MPAndroidChart's MPPointD (the chart library is not served here): a mutable pair
 * of doubles that the chart fills with values or pixels.
 */
package com.github.mikephil.charting.utils;

public class MPPointD {
    public double x;
    public double y;

    public MPPointD(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
