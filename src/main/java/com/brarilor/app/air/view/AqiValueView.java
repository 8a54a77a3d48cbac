/*
 * A compound view that inflates a layout with a number text and a name text over a shaped
 * background. setAqiColor tints both the background fill and the name text with one colour, and
 * the view's public text fields take the values directly.
 */
package com.brarilor.app.air.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarilor.app.air.R;

public class AqiValueView extends RelativeLayout{
    public AqiValueView(Context context) {
        super(context);
        initViews();
    }

    public AqiValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AqiValueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    RelativeLayout layout;
    public TextView numText,nameText;

    private void initViews(){
        LayoutInflater.from(getContext()).inflate(R.layout.aqi_layout, this);
        layout = findViewById(R.id.aqi_layout);
        numText = findViewById(R.id.aqi_layout_num);
        nameText = findViewById(R.id.aqi_layout_name);
    }
    public void setAqiColor(int color){
        // The cast requires the layout's background to be a GradientDrawable, such as a shape
        // drawable; any other background type throws ClassCastException here.
        GradientDrawable myGrad = (GradientDrawable)layout.getBackground();
        myGrad.setColor(color);
        nameText.setTextColor(color);
    }
}
