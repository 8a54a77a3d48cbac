// Stand-in for MPAndroidChart's value-selected listener. The project implements it under two sets
// of names (onChartValueSelected/onNothingSelected, and onValueSelected/onBecomeVisible), so every
// method has a default: the chart calls onChartValueSelected, which passes to onValueSelected.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface ChartSelectionListener {

    /** A value was tapped. */
    default void onChartValueSelected(Entry e, Highlight h) {
        onValueSelected(e, h);
    }

    default void onValueSelected(Entry e, Highlight h) {
    }

    /** A tap hit no value. */
    default void onNothingSelected() {
    }

    /** The chart was made visible. */
    default void onBecomeVisible() {
    }
}
