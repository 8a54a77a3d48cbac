// Stand-in for MPAndroidChart's axis value formatter: turns an axis position into its label.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface AxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
