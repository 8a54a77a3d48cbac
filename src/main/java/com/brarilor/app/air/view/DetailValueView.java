/*
 * Compound view that inflates one detail row holding name, number, value and unit texts plus a
 * bar. It exposes these as public fields so callers write the texts directly, and setProgress only
 * recolours the bar's background.
 */
package com.brarilor.app.air.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarilor.app.air.R;

public class DetailValueView extends RelativeLayout {

    public TextView numText, valueText, unitText, nameText;
    public View barView;

    public DetailValueView(Context context) {
        super(context);
        initViews();
    }

    public DetailValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DetailValueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }


    private void initViews() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.device_detail_value_item, this);

        nameText = findViewById(R.id.device_detail_name);
        numText = findViewById(R.id.device_detail_num);
        valueText = findViewById(R.id.device_detail_value);
        unitText = findViewById(R.id.device_detail_unit);
        barView = findViewById(R.id.device_detail_bar);

    }

    /**
     * The bar's background must be a GradientDrawable, such as one built from a shape drawable, or
     * the cast throws ClassCastException. Only the fill colour changes; the bar's size stays as
     * laid out.
     */
    public void setProgress(int color) {
        GradientDrawable drawable = (GradientDrawable) barView.getBackground();
        drawable.setColor(color);
    }
}
