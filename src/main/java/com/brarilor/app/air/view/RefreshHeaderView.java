/*
 * Supplies a pull-to-refresh header for SmartRefreshLayout: a centred circular progress view that
 * moves with the content while it is pulled. The layout drives it through the RefreshHeader
 * callbacks. This class records each new state, holds the finished header for 1000 ms and ignores
 * the drag and colour callbacks.
 */
package com.brarilor.app.air.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.util.DensityUtil;

public class RefreshHeaderView extends LinearLayout implements RefreshHeader {
    private CircularProgressView progressView;
    protected RefreshState state;


    public RefreshHeaderView(Context context) {
        super(context);
        setGravity(Gravity.CENTER_HORIZONTAL);
        progressView = new CircularProgressView(context);
        progressView.setCurrentGlobalAngle(270);
        progressView.setCurrentSweepAngle(0);
        progressView.setPadding(20, 20, 20, 20);
        // The progress view is 30 dp square, converted with DensityUtil, while the margins set
        // next are raw pixels.
        addView(progressView, DensityUtil.dp2px(30), DensityUtil.dp2px(30));
        ((LinearLayout.LayoutParams) progressView.getLayoutParams()).setMargins(0, 20, 0, 10);
    }

    public RefreshHeaderView(Context context, @Nullable AttributeSet attrs) {
        // Only the single-argument constructor adds the progress view; this one, used for XML
        // inflation, leaves the header empty.
        super(context, attrs);
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @NonNull
    @Override
    public SpinnerStyle getSpinnerStyle() {
        // Translate has the layout move the header along with the content as it is pulled.
        return SpinnerStyle.Translate;
    }

    @Override
    public void setPrimaryColors(int... colors) {

    }

    @Override
    public void onInitialized(@NonNull RefreshKernel kernel, int height, int maxDragHeight) {

    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
    }

    @Override
    public void onReleased(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {
    }

    @Override
    public void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {
    }

    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {

        // The layout waits this many milliseconds after finishing before it closes the header,
        // whether or not the refresh succeeded.
        return 1000;
    }

    @Override
    public boolean isSupportHorizontalDrag() {
        // Returning false tells the layout not to send horizontal drags, so onHorizontalDrag stays
        // empty.
        return false;
    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {
    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
        // state holds the latest RefreshState for subclasses; the switch cases take no extra
        // action.
        this.state = newState;
        switch (newState) {
            case PullDownToRefresh:
                break;
            case RefreshFinish:
                break;
            case RefreshReleased:
                break;
        }
    }
}
