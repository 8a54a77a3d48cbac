// Stand-in for SmartRefreshLayout 1.x's SpinnerStyle (com.scwang.smartrefresh.layout.constant):
// how a header moves; this stand-in layout moves header and content together (Translate).
package com.scwang.smartrefresh.layout.constant;

public enum SpinnerStyle {
    /**
     * The library also has Scale, FixedBehind, FixedFront and MatchLayout.
     */
    Translate
}
