/*
 * Stand-in for MPAndroidChart's Legend (the chart library is not served here): the legend, which
 * this chart only switches on or off.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
