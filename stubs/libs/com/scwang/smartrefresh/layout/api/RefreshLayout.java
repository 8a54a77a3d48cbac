// Stand-in for SmartRefreshLayout 1.x's RefreshLayout (com.scwang.smartrefresh.layout.api): the
// layout as headers and listeners see it.
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.constant.RefreshState;

public interface RefreshLayout {
    /** Starts refreshing as if pulled down and released; false when it can't now. */
    boolean autoRefresh();

    void finishRefresh();

    void finishRefresh(int delayed);

    RefreshState getState();
}
