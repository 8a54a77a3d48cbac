// Stand-in for SmartRefreshLayout 1.x's RefreshKernel (com.scwang.smartrefresh.layout.api): what
// the layout hands a header in onInitialized; no header here asks anything of it.
package com.scwang.smartrefresh.layout.api;

public interface RefreshKernel {
}
