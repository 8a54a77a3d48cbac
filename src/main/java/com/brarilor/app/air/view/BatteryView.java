/*
 * Draws a battery icon: an outlined body, a fill whose length is a share of the body, and a solid
 * terminal nub at the right. The XML attributes set the outline colour, the mode and the power.
 * onMeasure records the measured size that every drawn shape is scaled from. setPower and setColor
 * store their value and then trigger a redraw.
 */
package com.brarilor.app.air.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.brarilor.app.air.R;

public class BatteryView extends View {
    private int color;
    private int measuredWidth, measuredHeight;
    private int mode;
    private int power = 100;


    public BatteryView(Context context) {
        super(context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The colour is that of the outline. The one-argument constructor keeps colour 0 (no
        // outline until setColor), mode 0, power 100.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Battery);
        color = a.getColor(R.styleable.Battery_batteryColor,0xFFFFFFFF);
        mode = a.getInt(R.styleable.Battery_batteryMode,0);
        power = a.getInt(R.styleable.Battery_batteryPower,100);
        // Before measurement these sizes are 0; onMeasure sets the real values before any draw.
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBattery(canvas);
    }

    private void drawBattery(Canvas canvas){
        // 画笔
        Paint paint = new Paint();
        //设置画笔颜色
        paint.setColor(color);
        //设置画笔为空心
        paint.setStyle(Paint.Style.STROKE);
        //电池边框线条宽度为视图宽度的1/20
        float strokeWidth = measuredWidth/20.0f;
        paint.setStrokeWidth(strokeWidth);
        // The stroke is centred on the edges, so the rectangle is inset by half a stroke. The
        // right edge also leaves one stroke width for the nub. For a width of 200 and a height of
        // 100, the stroke is 10 and the rectangle runs from (5,5) to (185,95).
        RectF outBoundaryRect = new RectF(strokeWidth/2, strokeWidth/2, measuredWidth-strokeWidth-strokeWidth/2, measuredHeight-strokeWidth/2);
        paint.setColor(color);
        canvas.drawRect(outBoundaryRect,paint);

        // 电池内芯为实心
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        float leftOffSet = 3;
        // 电池内芯长度  进行减法是为了做出一个放入式效果
        // The full fill spans the outline's inside (x strokeWidth to measuredWidth-strokeWidth*2)
        // less leftOffSet on each side; power is the share of it filled from the left.
        float power_length = (measuredWidth-strokeWidth*3-leftOffSet*2) * power / 100;
        // For the same 200 by 100 view at power 50, the fill length is (200-30-6)*50/100 = 82, so
        // the fill spans x 13 to 95 and y 13 to 87.
        RectF innerRect = new RectF(strokeWidth + leftOffSet, strokeWidth + leftOffSet, strokeWidth + leftOffSet + power_length, measuredHeight-strokeWidth-leftOffSet);
        // Through setPower the lowest stored power is 10, which still draws red. Only an XML power
        // can be lower.
        if(power <= 10){
            paint.setColor(Color.RED);
        } else {
            paint.setColor(getResources().getColor(R.color.battery));
        }
        canvas.drawRect(innerRect,paint);
        // The nub is one stroke wide and covers the middle half of the height; in the 200 by 100
        // example it spans x 190 to 200 and y 25 to 75.
        RectF sideRect = new RectF(measuredWidth-strokeWidth,measuredHeight*0.25f, measuredWidth, measuredHeight*0.75f);
        paint.setColor(getResources().getColor(R.color.battery));
        canvas.drawRect(sideRect,paint);
    }

    public void setPower(int power) {
        // Values below 10 are raised to 10, so setPower(3) stores 10 and getPower then returns 10.
        if(power<10){
            this.power = 10;
        }else{
            this.power = power;
        }
        invalidate();
    }

    public void setColor(int color){
        this.color = color;
        invalidate();
    }

    public int getPower() {
        return power;
    }

}
