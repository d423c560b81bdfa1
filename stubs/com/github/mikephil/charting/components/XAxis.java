/*
 * Stand-in for MPAndroidChart's XAxis (the chart library is not served here): the horizontal axis
 * with its label position.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;
    private boolean avoidFirstLastClipping;

    public XAxisPosition getPosition() { return position; }
    public void setPosition(XAxisPosition position) { this.position = position; }
    public boolean isAvoidFirstLastClippingEnabled() { return avoidFirstLastClipping; }
    public void setAvoidFirstLastClippingEnabled(boolean enabled) { avoidFirstLastClipping = enabled; }
}
