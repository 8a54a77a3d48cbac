// Stand-in for MPAndroidChart's Entry (com.github.mikephil.charting.data): one chart value at an x
// position. Members as the project's code names them: b() is the y value, k() the x position.
package com.github.mikephil.charting.data;

public class Entry {
    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** The y value. */
    public float b() {
        return y;
    }

    /** The x position. */
    public float k() {
        return x;
    }
}
