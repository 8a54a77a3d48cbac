// Stand-in for MPAndroidChart's XAxis: the labels along the top or bottom of the chart; it can keep
// the first and last label inside the chart.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    /**
     * The library also has BOTH_SIDED, TOP_INSIDE and BOTTOM_INSIDE.
     */
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;
    private boolean avoidFirstLastClipping;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
        avoidFirstLastClipping = enabled;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return avoidFirstLastClipping;
    }
}
