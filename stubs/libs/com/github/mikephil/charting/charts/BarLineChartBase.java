// Stand-in for MPAndroidChart's BarLineChartBase (com.github.mikephil.charting.charts): a chart
// view that keeps its data, axes, zoom and selection listener, draws the axes and the no-data
// text, lets a zoomed chart be dragged sideways, and reports a tap to the listener with the nearest
// value. Subclasses draw the data.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class BarLineChartBase extends View {
    protected BarData data;
    protected Highlight highlight;
    /** Data bounds, set by notifyDataSetChanged(). */
    protected float xMin, xMax, yMin, yMax;
    /** Where the data is drawn, in pixels. */
    protected final RectF content = new RectF();
    protected final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float density;

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final int touchSlop;
    private OnChartValueSelectedListener listener;
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.BLACK;
    private boolean drawGridBackground;
    private float extraTop, extraBottom, extraLeft;
    private float downX, lastX;
    private boolean moved;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        linePaint.setStyle(Paint.Style.STROKE);
    }

    public void setData(BarData data) {
        this.data = data;
        highlight = null;
        notifyDataSetChanged();
    }

    public BarData getData() {
        return data;
    }

    /** Recomputes the data bounds after the data changed, and redraws. */
    public void notifyDataSetChanged() {
        if (hasData()) {
            xMin = Float.MAX_VALUE;
            xMax = -Float.MAX_VALUE;
            yMin = 0;
            yMax = 0;
            for (IBarDataSet set : data.getDataSets()) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    xMin = Math.min(xMin, e.getX());
                    xMax = Math.max(xMax, e.getX());
                    yMin = Math.min(yMin, e.getY());
                    yMax = Math.max(yMax, e.getY());
                }
            }
            xMin -= xPadding();
            xMax += xPadding();
            if (xMax <= xMin) {
                xMax = xMin + 1;
            }
            if (yMax <= yMin) {
                yMax = yMin + 1;
            }
        }
        invalidate();
    }

    /** Space added on both sides of the x range, in x units. */
    protected float xPadding() {
        return 0;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
    }

    /**
     * The description and the legend are only held: onDraw never draws either one, unlike
     * MPAndroidChart, which draws both when they are enabled.
     */
    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    /** This chart is not zoomed by gestures; only getViewPortHandler().refresh(...) zooms it. */
    public void setPinchZoom(boolean enabled) {
    }

    /** This chart is not zoomed by gestures; only getViewPortHandler().refresh(...) zooms it. */
    public void setScaleEnabled(boolean enabled) {
    }

    /** Borders are off (nothing here turns them on), so their width goes unused. */
    public void setBorderWidth(float width) {
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /** In dp. */
    public void setExtraTopOffset(float offset) {
        extraTop = offset;
    }

    /** In dp. */
    public void setExtraBottomOffset(float offset) {
        extraBottom = offset;
    }

    /** In dp. */
    public void setExtraLeftOffset(float offset) {
        extraLeft = offset;
    }

    protected boolean hasData() {
        return data != null && data.getEntryCount() > 0;
    }

    /** The pixel x of data position x, after zoom and pan. */
    protected float px(float x) {
        float fraction = (x - xMin) / (xMax - xMin);
        return content.left + viewPortHandler.getTransX() + fraction * content.width() * viewPortHandler.getScaleX();
    }

    /** The pixel y of value y. */
    protected float py(float y) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    protected static String formatValue(float v) {
        return v == (int) v ? String.valueOf((int) v) : String.format("%.1f", v);
    }

    protected abstract void drawData(Canvas canvas);

    @Override
    protected void onDraw(Canvas canvas) {
        if (!hasData()) {
            textPaint.setColor(noDataTextColor);
            textPaint.setTextSize(12 * density);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        float labelHeight = 0;
        if (xAxis.isEnabled()) {
            textPaint.setTextSize(xAxis.getTextSize() * density);
            labelHeight = textPaint.getFontSpacing() + xAxis.getYOffset() * density;
        }
        content.set(getPaddingLeft() + extraLeft * density, getPaddingTop() + extraTop * density,
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom() - extraBottom * density);
        if (xAxis.getPosition() == XAxis.XAxisPosition.TOP) {
            content.top += labelHeight;
        } else {
            content.bottom -= labelHeight;
        }
        if (drawGridBackground) {
            fillPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, fillPaint);
        }
        drawXAxis(canvas);
        drawYAxis(canvas, axisLeft, content.left);
        drawYAxis(canvas, axisRight, content.right);
        canvas.save();
        canvas.clipRect(content);
        drawData(canvas);
        canvas.restore();
    }

    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) {
            return;
        }
        linePaint.setColor(xAxis.getLineColor());
        linePaint.setStrokeWidth(density);
        boolean top = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
        if (xAxis.isDrawAxisLineEnabled()) {
            float y = top ? content.top : content.bottom;
            canvas.drawLine(content.left, y, content.right, y, linePaint);
        }
        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTextSize(xAxis.getTextSize() * density);
        float labelY = top ? content.top - xAxis.getYOffset() * density - textPaint.descent()
                : content.bottom + xAxis.getYOffset() * density - textPaint.ascent();
        // about six labels across the visible part
        float step = (float) Math.max(1, Math.ceil((xMax - xMin) / (6 * Math.max(1f, viewPortHandler.getScaleX()))));
        for (float x = (float) Math.ceil(xMin); x <= xMax; x += step) {
            float p = px(x);
            if (p < content.left - 1 || p > content.right + 1) {
                continue;
            }
            if (xAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(p, content.top, p, content.bottom, linePaint);
            }
            String label = xAxis.getFormattedLabel(x);
            float w = textPaint.measureText(label);
            float tx = p - w / 2;
            if (xAxis.isAvoidFirstLastClippingEnabled()) {
                tx = Math.max(0, Math.min(getWidth() - w, tx));
            }
            canvas.drawText(label, tx, labelY, textPaint);
        }
    }

    /** A y axis draws inside the chart: its line at the edge, four grid lines and their values. */
    private void drawYAxis(Canvas canvas, YAxis axis, float edge) {
        if (!axis.isEnabled()) {
            return;
        }
        linePaint.setColor(axis.getLineColor());
        linePaint.setStrokeWidth(density);
        if (axis.isDrawAxisLineEnabled()) {
            canvas.drawLine(edge, content.top, edge, content.bottom, linePaint);
        }
        textPaint.setColor(axis.getTextColor());
        textPaint.setTextSize(axis.getTextSize() * density);
        // Labels always sit at fixed quarters of the range, so a range of 0 to 10 is labelled 0,
        // 2.5, 5, 7.5 and 10, whereas MPAndroidChart rounds its label step to a round number.
        for (int i = 0; i <= 4; i++) {
            float value = yMin + (yMax - yMin) * i / 4;
            float y = py(value);
            if (axis.isDrawGridLinesEnabled()) {
                canvas.drawLine(content.left, y, content.right, y, linePaint);
            }
            String label = axis.getFormattedLabel(value);
            float x = edge == content.left ? edge + 2 * density : edge - 2 * density - textPaint.measureText(label);
            canvas.drawText(label, x, y - 2 * density, textPaint);
        }
    }

    /** Selects the value nearest to pixel x among the sets that can be highlighted. */
    private void tapAt(float x) {
        if (!hasData()) {
            return;
        }
        Entry nearest = null;
        int nearestSet = -1;
        float best = Float.MAX_VALUE;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSets().get(s);
            if (!set.isHighlightEnabled()) {
                continue;
            }
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float distance = Math.abs(px(e.getX()) - x);
                if (distance < best) {
                    best = distance;
                    nearest = e;
                    nearestSet = s;
                }
            }
        }
        // Tapping the value that is already selected selects it again here, whereas MPAndroidChart
        // clears the selection and calls onNothingSelected.
        if (nearest == null) {
            highlight = null;
            if (listener != null) {
                listener.onNothingSelected();
            }
        } else {
            highlight = new Highlight(nearest.getX(), nearest.getY(), nearestSet);
            if (listener != null) {
                listener.onValueSelected(nearest, highlight);
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                lastX = downX;
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop) {
                    moved = true;
                }
                if (moved) {
                    viewPortHandler.panX(event.getX() - lastX, content.width());
                    invalidate();
                }
                lastX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    tapAt(event.getX());
                    performClick();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
