// Stand-in for MPAndroidChart's BarEntry (com.github.mikephil.charting.data): a stacked bar at x;
// its y value is the total of the stack, which is how high the bar is drawn.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float x, float[] yVals) {
        // Only the sum is kept; the library also keeps the stacked values.
        super(x, sum(yVals));
    }

    private static float sum(float[] yVals) {
        float total = 0;
        for (float v : yVals) {
            total += v;
        }
        return total;
    }
}
