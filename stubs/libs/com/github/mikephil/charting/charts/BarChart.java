// Stand-in for MPAndroidChart's BarChart (com.github.mikephil.charting.charts): draws each entry as
// a bar from zero to its value, coloured by its x slot, with its value text if the set asks for it
// and an outline on the selected bar.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends BarLineChartBase {
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    private boolean fitBars;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Draws a light full-height shadow behind each bar or not. */
    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
        invalidate();
    }

    /** Value texts above the bar tops, or just inside them. */
    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
        invalidate();
    }

    /** A tap selects a whole bar here in any case, so this has nothing to change. */
    public void setHighlightFullBarEnabled(boolean enabled) {
    }

    /** Widens the x range by half a bar on each side, so the outer bars show whole. */
    public void setFitBars(boolean enabled) {
        fitBars = enabled;
        notifyDataSetChanged();
    }

    @Override
    protected float xPadding() {
        return fitBars ? data.getBarWidth() / 2 : 0;
    }

    @Override
    protected void drawData(Canvas canvas) {
        float half = data.getBarWidth() / 2;
        float zero = py(0);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSets().get(s);
            textPaint.setTextSize(set.getValueTextSize() * density);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(set.getValueTextColor());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float left = px(e.getX() - half);
                float right = px(e.getX() + half);
                if (right < content.left || left > content.right) {
                    continue;
                }
                float top = Math.min(py(e.getY()), zero);
                float bottom = Math.max(py(e.getY()), zero);
                if (drawBarShadow) {
                    fillPaint.setColor(Color.argb(30, 0, 0, 0));
                    canvas.drawRect(left, content.top, right, content.bottom, fillPaint);
                }
                // The bar colour is picked by the entry's x cast to int, whereas MPAndroidChart
                // picks it by the entry's position in the set; the two agree only when x runs 0,
                // 1, 2 and so on in order.
                fillPaint.setColor(set.getColor((int) e.getX()));
                canvas.drawRect(left, top, right, bottom, fillPaint);
                if (highlight != null && highlight.getDataSetIndex() == s && highlight.getX() == e.getX()) {
                    // The selected bar gets a black outline at the set's highlight alpha, whereas
                    // MPAndroidChart paints a filled overlay over it in the set's highlight
                    // colour.
                    linePaint.setColor(Color.argb(set.getHighLightAlpha(), 0, 0, 0));
                    linePaint.setStrokeWidth(2 * density);
                    canvas.drawRect(left, top, right, bottom, linePaint);
                }
                if (set.isDrawValuesEnabled()) {
                    float y = drawValueAboveBar ? top - 2 * density : top - textPaint.ascent() + 2 * density;
                    canvas.drawText(formatValue(e.getY()), (left + right) / 2, y, textPaint);
                }
            }
        }
    }
}
