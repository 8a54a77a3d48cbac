// Stand-in for MPAndroidChart's AxisBase: what an axis draws besides its labels (grid lines, the
// axis line, their colour) and the formatter of the labels. One colour serves both kinds of line.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private int lineColor = Color.GRAY;
    private IAxisValueFormatter valueFormatter;

    /** Draws grid lines or not. */
    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    /** Draws the axis line or not. */
    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    /** Sets the colour of the grid and axis lines. */
    public void setGridAndAxisLineColor(int color) {
        lineColor = color;
    }

    /** Sets the formatter of the labels. */
    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public int getLineColor() {
        return lineColor;
    }

    /** The label at value: the formatter's, or the number itself without one. */
    public String getFormattedLabel(float value) {
        // Without a formatter this stub prints the bare number, so 3f becomes "3" and 2.5f becomes
        // "2.5"; the library falls back to a default formatter instead.
        if (valueFormatter != null) {
            return valueFormatter.getFormattedValue(value, this);
        }
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
    }
}
