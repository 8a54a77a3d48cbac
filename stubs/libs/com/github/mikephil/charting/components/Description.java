// Stand-in for MPAndroidChart's Description (com.github.mikephil.charting.components): the
// chart's description text. No caller gives it a text, so it draws nothing; callers switch it off.
package com.github.mikephil.charting.components;

/**
 * Empty here, unlike the library's Description, which holds text.
 */
public class Description extends ComponentBase {
}
