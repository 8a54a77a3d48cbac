package com.brarilor.app.air.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.brarilor.app.air.device.City;

import java.util.ArrayList;

import unnamed.ChartUtils;

public class ForecastChartView extends View {
     ArrayList<Integer> dayTemps = new ArrayList<>();
    ArrayList<Integer> nightTemps = new ArrayList<>();
    int maxTemp;
    int minTemp;

    public ForecastChartView(Context context) {
        super(context);
    }

    public ForecastChartView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ForecastChartView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }

    /**
     * Replaces both series. Day temperatures set the top of the scale and night temperatures set
     * the bottom, so night values should not exceed day values. An empty list (the days not
     * loaded yet) leaves nothing to draw.
     */
    public void setForecasts(ArrayList<City.ForecastData> datas){
        dayTemps.clear();
        nightTemps.clear();
        for (int i = 0; i < datas.size(); i++) {
            dayTemps.add(datas.get(i).tempDay);
            nightTemps.add(datas.get(i).tempNight);
        }
        if (datas.isEmpty()) return;
        maxTemp = ChartUtils.getMax(dayTemps);
        minTemp = ChartUtils.getMin(nightTemps);
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        Paint dLinePaint = new Paint();
        dLinePaint.setStrokeWidth(8);
        dLinePaint.setTextSize(18);
        dLinePaint.setColor(Color.parseColor("#33ffffff"));
        dLinePaint.setAntiAlias(true);

        Paint dLabelTextPaint = new Paint();
        dLabelTextPaint.setStrokeWidth(8);
        dLabelTextPaint.setTextSize(30);
        dLabelTextPaint.setColor(Color.parseColor("#ffffff"));
        dLabelTextPaint.setAntiAlias(true);


        Paint dPointPaint = new Paint();
        dPointPaint.setColor(Color.parseColor("#ffd23e"));
        dPointPaint.setAntiAlias(true);

        Paint nPointPaint = new Paint();
        nPointPaint.setColor(Color.parseColor("#6ed93d"));

        // Point i is drawn at x = i * 160 + 130, e.g. 130, 290, 450. Each line joins point i to
        // point i + 1, so the last point gets no outgoing segment.
        for (int i = 0; i < dayTemps.size(); i++) {
            if(i<dayTemps.size()-1){
                canvas.drawLine(i * 160 + 130, toViewY(dayTemps.get(i)), (i + 1) * 160 + 130, toViewY(dayTemps.get(i + 1)), dLinePaint);
                canvas.drawLine(i * 160 + 130, toViewY(nightTemps.get(i)), (i + 1) * 160 +130, toViewY(nightTemps.get(i + 1)), dLinePaint);
            }
            canvas.drawCircle(i * 160 + 130, toViewY(dayTemps.get(i)), 9, dPointPaint);
            canvas.drawCircle(i * 160 + 130, toViewY(nightTemps.get(i)), 9, nPointPaint);

            // Labels start 10 px left of the point. Day labels sit 25 px above it and night labels
            // 40 px below.
            canvas.drawText(String.valueOf(dayTemps.get(i))+"°", i * 160 + 120, toViewY(dayTemps.get(i))-25, dLabelTextPaint);
            canvas.drawText(String.valueOf(nightTemps.get(i))+"°", i * 160 + 120, toViewY(nightTemps.get(i))+40, dLabelTextPaint);
        }
    }

    /**
     * Maps a temperature into a 120 px band under 50 px of top padding, with maxTemp at y = 50.
     * Integer division truncates: max 30 and min 23 give per = 17, so 26 maps to 4 * 17 + 50 =
     * 118. A span of 0 (max equals min) counts as 1, so those temperatures map to y = 50.
     */
    public int toViewY(int temp){
        int top_padding=50;
        int h=120;
        int offset_temp=(maxTemp-temp);
        int span=maxTemp==minTemp?1:maxTemp-minTemp;
        int per=h/span;
        offset_temp=per*offset_temp;
        return offset_temp+top_padding;
    }
}
