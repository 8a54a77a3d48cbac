// Stand-in for MPAndroidChart's XAxis: the labels along the top or bottom of the chart. Setters as
// the project's code names them: a(XAxisPosition) where it sits, d(boolean) keep the first and last
// label inside the chart.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;
    private boolean avoidFirstLastClipping;

    public void a(XAxisPosition position) {
        this.position = position;
    }

    public void d(boolean enabled) {
        avoidFirstLastClipping = enabled;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return avoidFirstLastClipping;
    }
}
