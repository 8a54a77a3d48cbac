// Stand-in for SmartRefreshLayout 1.x's MaterialHeader (com.scwang.smartrefresh.header): a header
// that draws an arc growing with the pull and a fixed three-quarter arc while refreshing.
package com.scwang.smartrefresh.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.util.DensityUtil;

public class MaterialHeader extends View implements RefreshHeader {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private float percent;
    private boolean refreshing;

    public MaterialHeader(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DensityUtil.dp2px(3));
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), DensityUtil.dp2px(60));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // While refreshing this draws a still 270-degree arc, where the library spins a progress
        // ring; while pulling, percent 0.5 sweeps 135 degrees.
        float sweep = refreshing ? 270 : Math.min(1f, percent) * 270;
        if (sweep <= 0) {
            return;
        }
        float r = DensityUtil.dp2px(12);
        arcBounds.set(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
        canvas.drawArc(arcBounds, -90, sweep, false, paint);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public SpinnerStyle getSpinnerStyle() {
        return SpinnerStyle.Translate;
    }

    /** The first colour, if any, becomes the arc's colour. */
    @Override
    public void setPrimaryColors(int... colors) {
        if (colors.length > 0) {
            paint.setColor(colors[0]);
            invalidate();
        }
    }

    @Override
    public void onInitialized(RefreshKernel kernel, int height, int maxDragHeight) {
    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
        this.percent = percent;
        invalidate();
    }

    @Override
    public void onReleased(RefreshLayout refreshLayout, int height, int maxDragHeight) {
    }

    @Override
    public void onStartAnimator(RefreshLayout refreshLayout, int height, int maxDragHeight) {
        refreshing = true;
        invalidate();
    }

    /** Stops the arc; the header closes at once. */
    @Override
    public int onFinish(RefreshLayout refreshLayout, boolean success) {
        refreshing = false;
        invalidate();
        return 0;
    }

    @Override
    public boolean isSupportHorizontalDrag() {
        return false;
    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {
    }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
    }
}
