// Stand-in for MPAndroidChart's OnChartValueSelectedListener: told when a tap on the chart selects
// a value or hits none.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {

    /** A value was tapped. */
    void onValueSelected(Entry e, Highlight h);

    /** A tap hit no value. */
    void onNothingSelected();
}
