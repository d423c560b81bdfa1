/*
 * Stand-in for MPAndroidChart's Description (the chart library is not served here): the chart's
 * description label, which this chart only switches on or off.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
