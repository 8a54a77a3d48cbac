/*
 * CircleProgressView is a custom View that draws a ring showing progress from 0 to 100. Every
 * setter only stores its value and calls invalidate. onDraw works out the ring's bounds and stroke
 * widths again on every pass from the current size, padding and width, so a setter never needs to
 * recompute geometry. A grey full-circle track is drawn first and the coloured arc on top, with an
 * optional percentage label in the middle.
 */
package com.brarilor.app.air.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A progress ring: a grey track with the done part (0–100) drawn clockwise from the start angle. */
public class CircleProgressView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress;
    /**
     * Android measures arc angles clockwise from 3 o'clock, so -90 starts the arc at the top.
     */
    private float startAngle = -90;
    private float circleWidth = 10;
    private boolean textEnabled = true;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.parseColor("#DDDDDD"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.parseColor("#1E88E5"));
        textPaint.setColor(Color.parseColor("#333333"));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Percent done, 0 to 100. */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    /** Shows the percent in the middle of the ring. */
    public void setTextEnabled(boolean enabled) {
        textEnabled = enabled;
        invalidate();
    }

    /** Where the ring starts, in degrees clockwise from 3 o'clock; -90 is the top. */
    public void setStartAngle(float angle) {
        startAngle = angle;
        invalidate();
    }

    public void setCircleColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    /** The ring's stroke width in pixels. */
    public void setCircleWidth(float width) {
        circleWidth = width;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Uses the smaller padded side so the ring stays a circle. The square is anchored at the
        // top-left padding corner, so in a wide view the ring sits at the left.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        // The stroke is centred on the arc's path, so the bounds are inset by half the stroke. For
        // example, size 200 and width 10 give an arc box from 5 to 195, and the stroke's outer
        // edge lands exactly on the padded area.
        float left = getPaddingLeft() + circleWidth / 2;
        float top = getPaddingTop() + circleWidth / 2;
        bounds.set(left, top, left + size - circleWidth, top + size - circleWidth);
        trackPaint.setStrokeWidth(circleWidth);
        progressPaint.setStrokeWidth(circleWidth);
        canvas.drawArc(bounds, 0, 360, false, trackPaint);
        // The sweep is a fraction of 360°. For example, progress 25 sweeps 90°, from the top (-90)
        // to 3 o'clock.
        canvas.drawArc(bounds, startAngle, 360 * progress / 100, false, progressPaint);
        if (textEnabled) {
            textPaint.setTextSize(size / 5);
            // drawText takes a baseline, not a centre, so y is moved down by size/14 to put the
            // digits near the middle. Math.round turns 33.6 into "34%".
            canvas.drawText(Math.round(progress) + "%", bounds.centerX(), bounds.centerY() + size / 14, textPaint);
        }
    }
}
