// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout.SmartRefreshLayout): a
// pull-to-refresh layout around one content view (e.g. a ListView). Pulling down while the content
// is at its top moves header and content down; released past the header's height (or on
// autoRefresh()) it refreshes: the header and listener get onStartAnimator and onRefresh.
// finishRefresh ends it, calling the header's onFinish and the listener's onHeaderFinish, and the
// header closes after the time onFinish returns.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnMultiPurposeListener;

public class SmartRefreshLayout extends ViewGroup implements RefreshLayout, RefreshKernel {
    /** How far the header may be pulled, in header heights. */
    private static final float MAX_DRAG_RATE = 2.5f;
    /** Pixels the header moves per pixel of finger travel. */
    private static final float DRAG_RATE = 0.5f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private RefreshHeader header;
    private boolean headerInitialized;
    private OnMultiPurposeListener listener;
    private boolean enableRefresh = true;
    private boolean enableOverScrollDrag;
    private RefreshState state = RefreshState.None;
    private int headerHeight;
    /** How far header and content are pulled down, in pixels. */
    private int spinner;
    private boolean dragging;
    private float downY;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setRefreshHeader(new MaterialHeader(context));
    }

    public void setRefreshHeader(RefreshHeader header) {
        if (this.header != null) {
            removeView(this.header.getView());
        }
        this.header = header;
        headerInitialized = false;
        addView(header.getView(), 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnMultiPurposeListener(OnMultiPurposeListener listener) {
        this.listener = listener;
    }

    public void setEnableRefresh(boolean enabled) {
        enableRefresh = enabled;
    }

    /** Lets the content be pulled down (and spring back) even with refresh off. */
    public void setEnableOverScrollDrag(boolean enabled) {
        enableOverScrollDrag = enabled;
    }

    /** This stand-in has no footer, so load-more is always off. */
    public void setEnableLoadMore(boolean enabled) {
    }

    @Override
    public RefreshState getState() {
        return state;
    }

    @Override
    public boolean autoRefresh() {
        if (state != RefreshState.None || !enableRefresh) {
            return false;
        }
        startRefresh();
        return true;
    }

    @Override
    public void finishRefresh() {
        finishRefresh(0);
    }

    /** Ends refreshing after delayed ms, on the main thread; does nothing when not refreshing. */
    @Override
    public void finishRefresh(int delayed) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state != RefreshState.Refreshing) {
                    return;
                }
                setState(RefreshState.RefreshFinish);
                int stay = header.onFinish(SmartRefreshLayout.this, true);
                if (listener != null) {
                    listener.onHeaderFinish(header, true);
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        moveSpinner(0, false);
                        setState(RefreshState.None);
                    }
                }, Math.max(stay, 0));
            }
        }, delayed);
    }

    private int maxDragHeight() {
        return (int) (headerHeight * MAX_DRAG_RATE);
    }

    private void startRefresh() {
        setState(RefreshState.RefreshReleased);
        header.onReleased(this, headerHeight, maxDragHeight());
        if (listener != null) {
            listener.onHeaderReleased(header, headerHeight, maxDragHeight());
        }
        // The library animates the spinner to the header height; here it jumps there at once, as
        // it also jumps back to zero in finishRefresh and release.
        moveSpinner(headerHeight, false);
        setState(RefreshState.Refreshing);
        header.onStartAnimator(this, headerHeight, maxDragHeight());
        if (listener != null) {
            listener.onHeaderStartAnimator(header, headerHeight, maxDragHeight());
            listener.onRefresh(this);
        }
    }

    private void setState(RefreshState newState) {
        RefreshState oldState = state;
        if (oldState == newState) {
            return;
        }
        state = newState;
        header.onStateChanged(this, oldState, newState);
        if (listener != null) {
            listener.onStateChanged(this, oldState, newState);
        }
    }

    private void moveSpinner(int offset, boolean isDragging) {
        spinner = offset;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(offset);
        }
        float percent = headerHeight > 0 ? (float) offset / headerHeight : 0;
        header.onMoving(isDragging, percent, offset, headerHeight, maxDragHeight());
        if (listener != null) {
            listener.onHeaderMoving(header, isDragging, percent, offset, headerHeight, maxDragHeight());
        }
    }

    private boolean contentCanScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header.getView() && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }

    /** Starts a drag once the finger has gone down past the touch slop with the content at its top. */
    private void startDragIfPulled(float y) {
        if (!dragging && state == RefreshState.None && (enableRefresh || enableOverScrollDrag)
                && y - downY > touchSlop && !contentCanScrollUp()) {
            dragging = true;
            downY = y;
            setState(RefreshState.PullDownToRefresh);
        }
    }

    private void drag(MotionEvent event) {
        // The pull is linear, unlike the library's damping: with a 160-pixel header the maximum is
        // 400, and 500 pixels of finger travel give 250, which is past 160, so the state becomes
        // ReleaseToRefresh.
        int offset = Math.max(0, Math.min(maxDragHeight(), (int) ((event.getY() - downY) * DRAG_RATE)));
        moveSpinner(offset, true);
        if (enableRefresh) {
            setState(offset >= headerHeight && headerHeight > 0 ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
        }
        if (header.isSupportHorizontalDrag() && getWidth() > 0) {
            header.onHorizontalDrag(event.getX() / getWidth(), (int) event.getX(), getWidth());
        }
    }

    private void release() {
        dragging = false;
        if (state == RefreshState.ReleaseToRefresh) {
            startRefresh();
        } else {
            moveSpinner(0, false);
            setState(RefreshState.None);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(event.getY());
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(event.getY());
                if (dragging) {
                    drag(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    release();
                }
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == header.getView()) {
                child.measure(exactWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                headerHeight = child.getMeasuredHeight();
            } else {
                child.measure(exactWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }
        if (!headerInitialized && headerHeight > 0) {
            headerInitialized = true;
            header.onInitialized(this, headerHeight, maxDragHeight());
        }
    }

    /** The header sits just above the top edge; both it and the content are moved by spinner. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == header.getView()) {
                child.layout(0, -child.getMeasuredHeight(), width, 0);
            } else {
                child.layout(0, 0, width, height);
            }
            child.setTranslationY(spinner);
        }
    }
}
