// Stand-in for SmartRefreshLayout 1.x's RefreshState (com.scwang.smartrefresh.layout.constant):
// the steps of one pull-to-refresh.
package com.scwang.smartrefresh.layout.constant;

/**
 * Only header steps are here; the library adds load-more states such as Loading.
 */
public enum RefreshState {
    None,
    PullDownToRefresh,
    ReleaseToRefresh,
    RefreshReleased,
    Refreshing,
    RefreshFinish
}
