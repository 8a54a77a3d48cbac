/*
 * Displays one sensor reading. It inflates snow_sensor_item into itself and caches its name, unit,
 * number, level and refresh-time text views and a progress bar, and each setter writes to one of
 * them.
 */
package com.brarilor.app.air.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarilor.app.air.R;

public class SnowItemView extends RelativeLayout {
    TextView nameView, unitView, numView, refreshTimeView, levelView;
    View progressBar;

    public SnowItemView(Context context) {
        super(context);
        initViews();
    }


    public SnowItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();

    }

    /**
     * Called by both constructors; the setters below rely on the views found here.
     */
    public void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.snow_sensor_item, this);

        nameView = findViewById(R.id.sensor_name);
        unitView = findViewById(R.id.sensor_unit);
        numView = findViewById(R.id.sensor_num);
        levelView = findViewById(R.id.sensor_level);
        refreshTimeView = findViewById(R.id.sensor_refresh_time);
        progressBar = findViewById(R.id.progress_bar);
    }

    public void setName(String s) {
        nameView.setText(s);
    }

    public void setUnit(String s) {
        unitView.setText(s);
    }

    public void setTextType(Typeface typeface) {
        numView.setTypeface(typeface);
    }

    public void setNumSize(float size) {
        numView.setTextSize(size);
    }

    public void setNum(String s) {
        // Exactly "99999" and "999.0" show as "--". The match is on the text, so "99999.0" shows
        // as given, and s must be non-null.
        if (s.equals("99999") || s.equals("999.0")) {
            numView.setText("--");
        } else {
            numView.setText(s);
        }
    }

    public void setLevel(String s) {
        levelView.setText(s);
    }

    public void setRefreshTime(String time) {
        refreshTimeView.setText(time);
    }

    public void setProgress(int color) {
        // The progress_bar background must be a GradientDrawable or the cast fails; the colour is
        // set on that drawable in place.
        GradientDrawable drawable = (GradientDrawable) progressBar.getBackground();
        drawable.setColor(color);
    }
}
