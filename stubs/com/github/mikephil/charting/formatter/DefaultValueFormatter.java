/*
 * Stand-in for MPAndroidChart's DefaultValueFormatter (the chart library is not served here):
 * formats a value with a fixed number of decimals, using the project's decimalPattern.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.DecimalFormat;

public class DefaultValueFormatter implements ValueFormatter {
    private final DecimalFormat format;

    public DefaultValueFormatter(int digits) {
        format = new DecimalFormat("###,###,###,##0" + DefaultValueFormatterKt.decimalPattern(digits));
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return format.format(value);
    }
}
