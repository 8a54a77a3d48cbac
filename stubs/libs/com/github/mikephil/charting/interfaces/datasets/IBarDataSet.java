// Stand-in for MPAndroidChart's IBarDataSet: one set of bars as the chart reads it.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IBarDataSet {
    String getLabel();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    /** The colour of the bar in x slot (the colour list repeats). */
    int getColor(int slot);

    boolean isDrawValuesEnabled();

    boolean isHighlightEnabled();

    int getHighLightAlpha();

    int getValueTextColor();

    /** In dp. */
    float getValueTextSize();

    /** Sets the colour of the value texts. */
    void setValueTextColor(int color);
}
