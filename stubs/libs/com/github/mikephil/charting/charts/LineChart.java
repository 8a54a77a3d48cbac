// Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting.charts): draws each data
// set as a polyline through its entries in their order, in the set's first colour, with a dot on
// the selected value. It takes the same data object as the bar chart; its value range spans the data.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class LineChart extends BarLineChartBase {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Unlike bars, lines need no zero: the value range spans the data, with a fifth of it spare
     * above and below for the value texts.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (hasData()) {
            float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
            for (IBarDataSet set : data.getDataSets()) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    min = Math.min(min, set.getEntryForIndex(i).getY());
                    max = Math.max(max, set.getEntryForIndex(i).getY());
                }
            }
            float space = Math.max(1, (max - min) / 5);
            yMin = min - space;
            yMax = max + space;
        }
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSets().get(s);
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = px(e.getX());
                float y = py(e.getY());
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            linePaint.setColor(set.getColor(0));
            linePaint.setStrokeWidth(2 * density);
            canvas.drawPath(path, linePaint);
            // Only the selected value gets a dot, whereas MPAndroidChart by default draws a circle
            // on every entry and marks the selection with highlight lines instead.
            if (highlight != null && highlight.getDataSetIndex() == s) {
                fillPaint.setColor(set.getColor(0));
                canvas.drawCircle(px(highlight.getX()), py(highlight.getY()), 4 * density, fillPaint);
            }
        }
    }

    /** The value texts go outside the data's clip, so a text on the chart's edge shows whole. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData()) {
            return;
        }
        for (IBarDataSet set : data.getDataSets()) {
            textPaint.setTextSize(set.getValueTextSize() * density);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(set.getValueTextColor());
            for (int i = 0; set.isDrawValuesEnabled() && i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = px(e.getX());
                if (x >= content.left - 1 && x <= content.right + 1) {
                    canvas.drawText(formatValue(e.getY()), x, py(e.getY()) - 4 * density, textPaint);
                }
            }
        }
    }
}
