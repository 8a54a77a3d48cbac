/*
 * A ScrollView that forwards each change of scroll position to one optional listener after the
 * base class has handled it.
 */
package com.brarilor.app.air.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MainScrollView extends ScrollView {

    /**
     * Following View.onScrollChanged, oldl and oldt carry the previous horizontal and vertical
     * scroll positions.
     */
    public interface OnScrollViewListener {
        void onScrollChanged2(MainScrollView v, int l, int t, int oldl, int oldt);
    }

    /**
     * Holds one listener at a time; setScrollViewListener replaces it, and null turns forwarding
     * off.
     */
    private OnScrollViewListener listener = null;

    public MainScrollView(Context context) {
        super(context);
    }

    public MainScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollViewListener(OnScrollViewListener l) {
        listener = l;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The listener runs after super and receives this view and the new and old offsets
        // unchanged.
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScrollChanged2(this, l, t, oldl, oldt);
        }

    }
}
