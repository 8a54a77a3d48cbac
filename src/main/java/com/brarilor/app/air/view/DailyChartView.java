/*
 * Draws one vertical capsule for a selected entry of a list of daily max/min pairs. The capsule is
 * a rounded bar from the selected max down to the selected min, scaled against the list's overall
 * max and min, with a coloured dot at each end and an optional white outline. setData stores the
 * values and builds the paints that onDraw uses. Because hasData starts as true, setData must run
 * before the first draw.
 */
package com.brarilor.app.air.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.brarilor.app.air.device.DailyValue;

import java.util.ArrayList;

import unnamed.ChartUtils;

public class DailyChartView extends View {
    ArrayList<Double> maxValues = new ArrayList<>();
    ArrayList<Double> minValues = new ArrayList<>();
    /**
     * The overall highest max and lowest min of the list, which valueToY scales against.
     */
    double maxAll;
    double minAll;

    boolean highlighted = false;
    double selectedMax;
    double selectedMin;

    Paint strokePaint;
    Paint fillPaint;
    Paint maxPaint;
    Paint minPaint;
    Paint textPaint;

    boolean hasData = true;

    public DailyChartView(Context context) {
        super(context);
    }

    public DailyChartView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }



    /**
     * A null list sets hasData to false, so onDraw draws nothing; a list sets it back to true. p
     * must be a valid index into historyList. All paints are rebuilt on every call.
     */
    public void setData(ArrayList<DailyValue> historyList, int p, String type) {
        if (historyList == null) {
            hasData = false;
            return;
        }
        hasData = true;
        maxValues.clear();
        minValues.clear();
        for (int i = 0; i < historyList.size(); i ++) {
            maxValues.add(historyList.get(i).maxValue);
            minValues.add(historyList.get(i).minValue);
        }
        maxAll = ChartUtils.getMax(maxValues);
        minAll = ChartUtils.getMin(minValues);
        // p picks which entry is drawn, while the scale still uses every entry.
        selectedMax = historyList.get(p).maxValue;
        selectedMin = historyList.get(p).minValue;
        strokePaint = new Paint();
        strokePaint.setStrokeWidth(3);
        strokePaint.setColor(Color.parseColor("#ffffff"));
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        fillPaint = new Paint();
        fillPaint.setStrokeWidth(3);
        fillPaint.setColor(Color.parseColor("#393939"));
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        maxPaint = new Paint();
        maxPaint.setAntiAlias(true);
        maxPaint.setColor(ChartUtils.getValueColor((float)selectedMax, type));
        minPaint = new Paint();
        minPaint.setAntiAlias(true);
        minPaint.setColor(ChartUtils.getValueColor((float)selectedMin, type));
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(12);
        textPaint.setColor(Color.parseColor("#ffffff"));
    }

    /**
     * Maps maxAll to y = 80 and minAll to y = 330. For example, with maxAll 100 and minAll 0, a
     * value of 25 gives 250 / 100 * 75 + 80 = 267.5. When all values are equal, they map to y = 80.
     */
    public float valueToY(double value) {

        double offset = 250;
        double marginTop = 80;
        return (float)(offset / (maxAll == minAll ? 1 : maxAll - minAll) * (maxAll - value) + marginTop);
    }

    /**
     * Takes effect at the next draw; it does not request one.
     */
    public void setHighlighted(boolean high) {
        highlighted = high;
    }


    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {

        if (!hasData)
            return;

        // The bar spans x 10 to 40 and reaches 15 px beyond both end dots. With maxAll 100, minAll
        // 0, max 60 and min 20, the dots sit at y 180 and 280 and the bar runs from 165 to 295.
        canvas.drawRoundRect(10, valueToY(selectedMax) - 15, 40, valueToY(selectedMin) + 15, 15, 15, fillPaint);
        if (highlighted) canvas.drawRoundRect(10, valueToY(selectedMax) - 15, 40, valueToY(selectedMin) + 15, 15, 15, strokePaint);
        // Dots of radius 10 are centred at x 25, the middle of the bar, and coloured by
        // getValueColor for the selected values.
        canvas.drawCircle(25, valueToY(selectedMax), 10, maxPaint);
        canvas.drawCircle(25, valueToY(selectedMin), 10, minPaint);
    }
}
