// Stand-in for MPAndroidChart's ComponentBase (com.github.mikephil.charting.components): a part
// of the chart that can be switched off and has a text colour, size (in dp) and y offset (in dp).
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {
    private boolean enabled = true;
    private int textColor = Color.BLACK;
    private float textSize = 10f;
    private float yOffset = 5f;

    /** Switches the part on or off. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Sets the text colour. */
    public void setTextColor(int color) {
        textColor = color;
    }

    /** Sets the text size, in dp. */
    public void setTextSize(float size) {
        // The size is stored as given here; the library clamps it to 6 to 24 dp and keeps it in
        // pixels.
        textSize = size;
    }

    /** Sets the gap between the text and the chart, in dp. */
    public void setYOffset(float offset) {
        yOffset = offset;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public float getYOffset() {
        return yOffset;
    }
}
