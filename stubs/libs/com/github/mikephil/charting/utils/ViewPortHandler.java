// Stand-in for MPAndroidChart's ViewPortHandler (com.github.mikephil.charting.utils): the zoom and
// pan of a chart, as a matrix.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.view.View;

public class ViewPortHandler {
    private final Matrix touch = new Matrix();
    private final float[] values = new float[9];

    /** Takes m as the chart's zoom and pan; redraws the chart when invalidate is true. */
    public Matrix refresh(Matrix m, View chart, boolean invalidate) {
        // Unlike the library, this applies no zoom or pan limits and returns its own matrix rather
        // than m.
        touch.set(m);
        if (invalidate) {
            chart.invalidate();
        }
        return touch;
    }

    public float getScaleX() {
        touch.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public float getTransX() {
        touch.getValues(values);
        return values[Matrix.MTRANS_X];
    }

    /** Pans by dx pixels, keeping the zoomed content over the whole content width. */
    public void panX(float dx, float contentWidth) {
        touch.getValues(values);
        float min = Math.min(0, contentWidth * (1 - values[Matrix.MSCALE_X]));
        values[Matrix.MTRANS_X] = Math.max(min, Math.min(0, values[Matrix.MTRANS_X] + dx));
        touch.setValues(values);
    }
}
