// Stand-in for SmartRefreshLayout 1.x's RefreshFooter (com.scwang.smartrefresh.layout.api): the
// load-more footer type named by the listener; the app turns load-more off and has no footer.
package com.scwang.smartrefresh.layout.api;

public interface RefreshFooter {
}
