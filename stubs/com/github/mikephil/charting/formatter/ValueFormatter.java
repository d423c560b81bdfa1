/*
 * Stand-in for MPAndroidChart's axis value formatter (the chart library is not served here): turns
 * an axis value into its label.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface ValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
