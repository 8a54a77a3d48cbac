/*
 * Draws a fixed temperature-humidity chart with a shaded comfort area and places a marker bitmap
 * at the point for the last reading. setReading turns temperature and humidity into pixel
 * coordinates held in pointX and pointY. onDraw reads them after drawing the frame, grid, area and
 * axis labels. Until setReading runs, both stay -1 and no marker is drawn. All geometry uses
 * design units multiplied by 3, so the chart sits at fixed pixel positions whatever the view's
 * size.
 */
package com.brarilor.app.air.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.brarilor.app.air.R;

import unnamed.AppInfo;

public class FeelingVIew extends View {

    /**
     * Pixel position of the marker bitmap's top-left corner. The value -1 means no reading has
     * been mapped yet, and onDraw's positive check skips the marker in that case.
     */
    float pointX = -1;
    float pointY = -1;
    double humidity;
    double temperature;
    String unit;

    public FeelingVIew(Context context) {
        super(context);
    }

    public FeelingVIew(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FeelingVIew(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    // Maps the reading onto the chart's pixel coordinates.
    public void setReading(float temperature, float humidity, String tempUnit) {

        // Both inputs are in hundredths, so 5000 becomes 50.0. The value kept in humidity sets
        // the vertical position and the one in temperature the horizontal one, matching the axis
        // labels in onDraw. Nothing here calls invalidate(), so the marker moves only on the next
        // redraw.
        this.humidity = humidity / 100.0F;
        this.temperature = temperature / 100.0F;
        this.unit = tempUnit;

        // Humidity maps linearly onto the frame, from 23 units at 100% to 181 at 0%. For example,
        // 50% gives (50*1.58+23)*3 = 306 px, on the 50 grid line. Humidity is not clamped, so
        // values above about 114.5% make pointY non-positive and hide the marker.
        pointY = (float) (((100 - this.humidity) * 1.58 + 23) * 3);
        // Any unit string containing an upper-case C is read as Celsius. Every other string uses
        // the Fahrenheit scale, and a null unit throws NullPointerException.
        if (this.unit.contains("C")) {

            // Below 20 °C, temperatures are clamped at 0 and spaced 4 units per degree from the
            // left frame edge; for example, 10 °C gives (10*4+23)*3 = 189 px.
            if (this.temperature < 20) {
                pointX = this.temperature<0?0:(float) this.temperature;
                pointX = (pointX * 4 + 23)*3;
            } else if (this.temperature < 26.5) {
                // From 20 to 26.5 °C, the 148 units between the two vertical grid lines are spread
                // over 6.5 degrees, so 20 gives 351 px and 26.5 gives 795 px.
                pointX = (float) (((this.temperature - 20) * 22.76923076923077 + 117) * 3);
            } else {
                // Above 26.5 °C, readings are capped at 30 and spread 80 units over 3.5 degrees,
                // so 30 °C lands on the right frame edge at 345 units, 1035 px.
                pointX = this.temperature>30?30:(float)this.temperature;
                pointX = (float) ((((pointX - 26.5) * 80 / 3.5) + 265) * 3);
            }
        } else {
            if (this.temperature < 68) {
                pointX = this.temperature<32?32:(float)this.temperature;
                // 32..68 °F are 0..20 °C, placed as the Celsius branch places them.
                pointX = (float) (((pointX - 32) * 4 / 1.8 + 23) * 3);
            } else if (this.temperature < 79.7) {
                // 68 to 79.7 °F spreads the same 148 units over 11.7 degrees. Readings above that
                // band are capped at 86 °F, which, like 30 °C, reaches 345 units.
                pointX = (float) (((this.temperature - 68) * 12.64957264957265 + 117) * 3);
            } else {
                pointX = this.temperature>86?86:(float)this.temperature;
                pointX = (float) ((((pointX - 79.7) * 80 / 6.3) + 265) * 3);
            }
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint framePaint = new Paint();
        framePaint.setStrokeWidth(2);
        framePaint.setTextSize(18);
        framePaint.setColor(Color.parseColor("#33ffffff"));
        framePaint.setAntiAlias(true);

        Paint dashPaint = new Paint();
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setAntiAlias(true);
        dashPaint.setStrokeWidth(2);
        dashPaint.setColor(Color.parseColor("#33ffffff"));
        PathEffect effects = new DashPathEffect(new float[]{4, 4}, 0);
        dashPaint.setPathEffect(effects);

        Paint areaPaint = new Paint();
        areaPaint.setStyle(Paint.Style.FILL);
        areaPaint.setStrokeWidth(4);
        areaPaint.setTextSize(18);
        areaPaint.setAntiAlias(true);
        Shader mLinearGradient = new LinearGradient(0, 0, 0, 100 * 3, getResources().getColor(R.color.chartblue2), getResources().getColor(R.color.chartblue3), Shader.TileMode.MIRROR);
        areaPaint.setShader(mLinearGradient);

        Paint outlinePaint = new Paint();
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(getResources().getColor(R.color.chartblue));
        outlinePaint.setStrokeWidth(3);
        outlinePaint.setAntiAlias(true);

        Paint labelPaint = new Paint();
        labelPaint.setColor(Color.parseColor("#80ffffff"));
        labelPaint.setTextSize(13 * 3);
        labelPaint.setAntiAlias(true);

        if (canvas != null) {

            //horizontal
            canvas.drawLine(23 * 3, 23 * 3, 345 * 3, 23 * 3, framePaint);
            //vertical
            canvas.drawLine(23 * 3, 23 * 3, 22 * 3, 181 * 3, framePaint);
            //vertical
            canvas.drawLine(345 * 3, 23 * 3, 345 * 3, 181 * 3, framePaint);
            //horizontal
            canvas.drawLine(23 * 3, 181 * 3, 345 * 3, 181 * 3, framePaint);
            //horizontal dash
            canvas.drawLine(23 * 3, 47 * 3, 345 * 3, 47 * 3, dashPaint);
            // The horizontal dashes sit within a unit of where setReading places 85, 50, 30 and
            // 20% humidity, matching the labels drawn below.
            canvas.drawLine(23 * 3, 102 * 3, 345 * 3, 102 * 3, dashPaint);
            canvas.drawLine(23 * 3, 133 * 3, 345 * 3, 133 * 3, dashPaint);
            canvas.drawLine(23 * 3, 150 * 3, 345 * 3, 150 * 3, dashPaint);
            //vertical dash
            canvas.drawLine(117 * 3, 23 * 3, 117 * 3, 181 * 3, dashPaint);
            canvas.drawLine(265 * 3, 23 * 3, 265 * 3, 181 * 3, dashPaint);

            Path areaPath = new Path();
            areaPath.moveTo(117 * 3, 47 * 3);
            areaPath.lineTo(117 * 3, 133 * 3);
            areaPath.lineTo(265 * 3, 150 * 3);
            areaPath.lineTo(265 * 3, 89 * 3);
            areaPath.lineTo(208 * 3, 89 * 3);
            areaPath.close();


            canvas.drawLine(117 * 3, 47 * 3, 117 * 3, 133 * 3, outlinePaint);
            canvas.drawLine(117 * 3, 133 * 3, 265  * 3, 150 * 3, outlinePaint);
            canvas.drawLine(265 * 3, 150 * 3, 265 * 3, 89 * 3, outlinePaint);
            canvas.drawLine(265 * 3, 89 * 3, 208 * 3, 89 * 3, outlinePaint);
            canvas.drawLine(208 * 3, 89 * 3, 117 * 3, 47 * 3, outlinePaint);
            // The fill is drawn after the outline, so it covers the inner half of each outline
            // stroke.
            canvas.drawPath(areaPath, areaPaint);


            canvas.drawText(getContext().getString(R.string.humi_rh), 2f * 3, 10 * 3, labelPaint);
            canvas.drawText("85", 2f * 3, 51 * 3, labelPaint);
            canvas.drawText("50", 2f * 3, 105 * 3, labelPaint);
            canvas.drawText("30", 2f * 3, 138 * 3, labelPaint);
            canvas.drawText("20", 2f * 3, 156 * 3, labelPaint);
            canvas.drawText("20", 113f * 3, 201 * 3, labelPaint);
            canvas.drawText("26.5", 255f * 3, 201 * 3, labelPaint);
            canvas.drawText(getContext().getString(R.string.temp_c), 305f * 3, 201 * 3, labelPaint);

            // Every mapped pointX is at least 69 px, so this check only catches the -1 start value
            // and a non-positive pointY.
            if (pointX > 0 && pointY > 0) {
                Bitmap circleBt = AppInfo.drawableToBitmap(getResources().getDrawable(R.drawable.temphumi_circle_icon));
                // The cap is written into pointX itself, so it persists for later draws.
                // drawBitmap puts the bitmap's top-left corner at the point, not its centre.
                if (pointX > 1010) {
                    pointX = 1010;
                }
                canvas.drawBitmap(circleBt, pointX, pointY, new Paint());
            }
        }
    }
}
