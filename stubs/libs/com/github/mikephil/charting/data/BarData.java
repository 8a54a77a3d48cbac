// Stand-in for MPAndroidChart's BarData: the data sets of a chart and the bar width. Members as
// the project's code names them: a(float) bar width in x units, b(int) value text colour of every
// set, d() the number of sets.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarData {
    private final List<IBarDataSet> dataSets;
    private float barWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) {
        this.dataSets = new ArrayList<>(dataSets);
    }

    public void a(float width) {
        barWidth = width;
    }

    public void b(int color) {
        for (IBarDataSet set : dataSets) {
            set.d(color);
        }
    }

    public int d() {
        return dataSets.size();
    }

    public float getBarWidth() {
        return barWidth;
    }

    public List<IBarDataSet> getDataSets() {
        return dataSets;
    }

    /** The number of entries over all sets. */
    public int getEntryCount() {
        int count = 0;
        for (IBarDataSet set : dataSets) {
            count += set.getEntryCount();
        }
        return count;
    }
}
