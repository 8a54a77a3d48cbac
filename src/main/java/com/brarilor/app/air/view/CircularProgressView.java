/*
 * CircularProgressView is an indeterminate spinner driven by one repeating ValueAnimator. On each
 * frame the animator writes both the rotation and the arc length, then invalidates. onDraw only
 * reads those two angles. The animator is created when the view becomes attached and visible, and
 * torn down when it is hidden or detached. The view's own lifecycle callbacks do this, so callers
 * normally don't have to start it.
 */
package com.brarilor.app.air.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * An indeterminate circular spinner: an arc that turns round (the global angle) while it grows and
 * shrinks (the sweep angle). It spins while it is shown, until stopAnimation.
 */
public class CircularProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float currentGlobalAngle;
    private float currentSweepAngle;
    /**
     * Null whenever nothing is running. startAnimation uses this as its guard, and stopAnimation
     * resets it so a later start can build a fresh animator.
     */
    private ValueAnimator animator;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.parseColor("#1E88E5"));
    }

    /**
     * While the animator runs, its next frame overwrites this value, so the setter only lasts
     * while the spinner is stopped.
     */
    public void setCurrentGlobalAngle(float angle) {
        currentGlobalAngle = angle;
        invalidate();
    }

    public void setCurrentSweepAngle(float angle) {
        currentSweepAngle = angle;
        invalidate();
    }

    private void startAnimation() {
        // Stops a second animator from stacking on the first when attach and visibility callbacks
        // both fire.
        if (animator != null) return;
        // Rotation restarts from the angle where the last run stopped, so the arc doesn't jump
        // back to 0 when it reappears.
        final float startAngle = currentGlobalAngle;
        // 720° over 2400 ms is two turns per cycle at a steady 300°/s. The jump from 720 back to 0
        // on repeat lands on the same angle modulo 360, so the turn looks seamless.
        animator = ValueAnimator.ofFloat(0f, 720f);
        animator.setDuration(2400);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                currentGlobalAngle = (startAngle + value) % 360;
                // The arc grows from 20° to 290° and back over each cycle (two turns).
                currentSweepAngle = 20 + 270 * (float) Math.abs(Math.sin(Math.toRadians(value / 4)));
                invalidate();
            }
        });
        animator.start();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view attached while hidden waits for onVisibilityChanged to start.
        if (getVisibility() == VISIBLE) startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping first means a detached view is no longer invalidated on every frame by a
        // still-running animator.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // This callback also fires when an ancestor's visibility changes, with changedView set to
        // that ancestor; only changes to this view count. Calls before attachment are left to
        // onAttachedToWindow.
        if (changedView != this || !isAttachedToWindow()) return;
        if (visibility == VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        // The stroke is a tenth of the side but never below 2 px; a 48 px view gets 4.8 px.
        float stroke = Math.max(2f, size / 10f);
        paint.setStrokeWidth(stroke);
        float left = getPaddingLeft() + stroke / 2;
        float top = getPaddingTop() + stroke / 2;
        bounds.set(left, top, left + size - stroke, top + size - stroke);
        canvas.drawArc(bounds, currentGlobalAngle, currentSweepAngle, false, paint);
    }
}
