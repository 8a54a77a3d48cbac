/*
 * Shows a horizontal scale of up to six coloured level segments with threshold numbers between
 * them, set up for one measured quantity at a time. Each constructor inflates the layout once and
 * caches the segment and label views. Callers then pass a feature key and the row width in pixels
 * to setType or applyLevels. applyLevels first sizes and offsets the five number containers by
 * splitting the width into as many units as there will be visible segments. It then writes the
 * threshold numbers, level strings and background colours for that key, hiding segments and labels
 * the key does not use.
 */
package com.brarilor.app.air.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarilor.app.air.R;

/**
 * 详情柱状值
 */

public class DetailBarView extends RelativeLayout {

    /**
     * Containers of the five threshold labels. applyLevels rewrites their width and left margin,
     * and its cast requires each one to sit directly inside a RelativeLayout.
     */
    RelativeLayout numLayout1, numLayout2, numLayout3, numLayout4, numLayout5;
    /**
     * The six level segments, lowest on the left. Every known key puts its top level in barText6,
     * and barText4 and barText5 are hidden for keys with fewer levels.
     */
    TextView barText1, barText2, barText3, barText4, barText5, barText6;
    /**
     * Threshold numbers: numTextK holds the value that separates level K from the next visible
     * level.
     */
    TextView numText1, numText2, numText3, numText4, numText5;

    /**
     * Every constructor inflates and binds the children, so the fields are set once construction
     * returns, provided the layout contains each id.
     */
    public DetailBarView(Context context) {
        super(context);
        initViews();
    }

    public DetailBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DetailBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }


    /**
     * Inflating with this view as root attaches the layout's views as its children. The lookups
     * must come after the inflate, because none of these ids exist in the tree before it.
     */
    public void initViews() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.detail_bar_layout, this);

        numLayout1 = findViewById(R.id.mNum1Layout);
        numLayout2 = findViewById(R.id.mNum2Layout);
        numLayout3 = findViewById(R.id.mNum3Layout);
        numLayout4 = findViewById(R.id.mNum4Layout);
        numLayout5 = findViewById(R.id.mNum5Layout);
        barText1 = findViewById(R.id.detail_bar_1);
        barText2 = findViewById(R.id.detail_bar_2);
        barText3 = findViewById(R.id.detail_bar_3);
        barText4 = findViewById(R.id.detail_bar_4);
        barText5 = findViewById(R.id.detail_bar_5);
        barText6 = findViewById(R.id.detail_bar_6);
        numText1 = findViewById(R.id.detail_num_1);
        numText2 = findViewById(R.id.detail_num_2);
        numText3 = findViewById(R.id.detail_num_3);
        numText4 = findViewById(R.id.detail_num_4);
        numText5 = findViewById(R.id.detail_num_5);

    }

    /**
     * Alias for applyLevels with the same arguments.
     */
    public void setType(String type, int width) { applyLevels(type, width); }

    /**
     * feature must be non-null, since it is dereferenced first. width is the full row width in
     * pixels and is split by integer division, so any remainder is dropped and a negative value
     * such as MATCH_PARENT (-1) becomes 0.
     */
    public void applyLevels(String feature, int width) {

        // The cast to RelativeLayout.LayoutParams throws ClassCastException if a container's
        // parent is another kind of layout. The objects are edited in place and handed back
        // through setLayoutParams, which requests a new layout pass.
        LayoutParams layoutParamsNum1 = (LayoutParams) numLayout1.getLayoutParams();
        LayoutParams layoutParamsNum2 = (LayoutParams) numLayout2.getLayoutParams();
        LayoutParams layoutParamsNum3 = (LayoutParams) numLayout3.getLayoutParams();
        LayoutParams layoutParamsNum4 = (LayoutParams) numLayout4.getLayoutParams();
        LayoutParams layoutParamsNum5 = (LayoutParams) numLayout5.getLayoutParams();

        // The unit count equals the number of segments the text branches below leave visible: 4
        // for co2, 5 for tvoc and ultraviolet, 6 otherwise. Each label is two units wide, and
        // label k (k >= 2) starts at (k-1) units plus 3(k-1) px, so its centre falls about k units
        // in. For example, width 600 for co2 gives 150-px units, 300-px labels and left margins
        // 153, 306 and 459; labels 4 and 5 are later hidden for co2.
        if (feature.equals("co2")) {
            width = width / 4;
            layoutParamsNum1.width = width * 2;
            layoutParamsNum2.width = width * 2;
            layoutParamsNum3.width = width * 2;
            layoutParamsNum4.width = width * 2;
            layoutParamsNum5.width = width * 2;
            // setMargins also sets a 15-px top margin and zero right and bottom margins, replacing
            // the inflated values. Label 1 keeps its inflated margins.
            layoutParamsNum2.setMargins(width+3,15,0,0);
            layoutParamsNum3.setMargins(width*2+6,15,0,0);
            layoutParamsNum4.setMargins(width*3+9,15,0,0);
            layoutParamsNum5.setMargins(width*3+12,15,0,0);
            numLayout1.setLayoutParams(layoutParamsNum1);
            numLayout2.setLayoutParams(layoutParamsNum2);
            numLayout3.setLayoutParams(layoutParamsNum3);
            numLayout4.setLayoutParams(layoutParamsNum4);
            numLayout5.setLayoutParams(layoutParamsNum5);
        }else if(feature.equalsIgnoreCase("tvoc")|| feature.equalsIgnoreCase("ultraviolet")){
            width = width / 5;
            layoutParamsNum1.width = width * 2;
            layoutParamsNum2.width = width * 2;
            layoutParamsNum3.width = width * 2;
            layoutParamsNum4.width = width * 2;
            layoutParamsNum5.width = width * 2;
            layoutParamsNum2.setMargins(width+3,15,0,0);
            layoutParamsNum3.setMargins(width*2+6,15,0,0);
            layoutParamsNum4.setMargins(width*3+9,15,0,0);
            layoutParamsNum5.setMargins(width*3+12,15,0,0);
            numLayout1.setLayoutParams(layoutParamsNum1);
            numLayout2.setLayoutParams(layoutParamsNum2);
            numLayout3.setLayoutParams(layoutParamsNum3);
            numLayout4.setLayoutParams(layoutParamsNum4);
            numLayout5.setLayoutParams(layoutParamsNum5);
        }else{
            // Sixths for every other key, unknown ones included. Width 600 gives 100-px units,
            // 200-px labels and left margins 103, 206, 309 and 412.
            width = width / 6;
            layoutParamsNum1.width = width * 2;
            layoutParamsNum2.width = width * 2;
            layoutParamsNum3.width = width * 2;
            layoutParamsNum4.width = width * 2;
            layoutParamsNum5.width = width * 2;
            layoutParamsNum2.setMargins(width+3,15,0,0);
            layoutParamsNum3.setMargins(width*2+6,15,0,0);
            layoutParamsNum4.setMargins(width*3+9,15,0,0);
            // Here label 5 starts four units in, which continues the (k-1) pattern of the other
            // labels.
            layoutParamsNum5.setMargins(width*4+12,15,0,0);
            numLayout1.setLayoutParams(layoutParamsNum1);
            numLayout2.setLayoutParams(layoutParamsNum2);
            numLayout3.setLayoutParams(layoutParamsNum3);
            numLayout4.setLayoutParams(layoutParamsNum4);
            numLayout5.setLayoutParams(layoutParamsNum5);
        }


        // Each branch fills the labels and segments for one key using exact, case-sensitive
        // matching, and an unmatched key leaves all texts and colours untouched. Level strings
        // come from resources, and thresholds are fixed literals that rise from left to right.
        // Colours run from color_2 for the lowest level to color_5 for the highest, and some keys
        // repeat a colour on neighbouring levels.
        if (feature.equals("pm25")) {
            numText1.setText("35");
            barText1.setText(R.string.aqi_level_1);
            barText1.setBackgroundColor(getResources().getColor(R.color.color_2));
            numText2.setText("75");
            barText2.setText(R.string.aqi_level_2);
            barText2.setBackgroundColor(getResources().getColor(R.color.color_2));
            numText3.setText("115");
            barText3.setText(R.string.aqi_level_3);
            barText3.setBackgroundColor(getResources().getColor(R.color.color_3));
            numText4.setText("150");
            barText4.setText(R.string.aqi_level_4);
            barText4.setBackgroundColor(getResources().getColor(R.color.color_3));
            numText5.setText("250");
            barText5.setText(R.string.aqi_level_5);
            barText5.setBackgroundColor(getResources().getColor(R.color.color_4));
            barText6.setText(R.string.aqi_level_6);
            barText6.setBackgroundColor(getResources().getColor(R.color.color_5));
        } else if (feature.equals("tvoc")) {
            // TVOC has five levels, so the fifth label and segment are set to GONE and take no
            // space. The top level goes to barText6, and numText4 becomes the last threshold.
            numLayout5.setVisibility(View.GONE);
            barText5.setVisibility(View.GONE);
            numText1.setText("45");
            barText1.setText(R.string.tvoc_level_1);
            barText1.setBackgroundColor(getResources().getColor(R.color.color_2));
            numText2.setText("65");
            barText2.setText(R.string.tvoc_level_2);
            barText2.setBackgroundColor(getResources().getColor(R.color.color_3));
            numText3.setText("130");
            barText3.setText(R.string.tvoc_level_3);
            barText3.setBackgroundColor(getResources().getColor(R.color.color_3));
            numText4.setText("650");
            barText4.setText(R.string.tvoc_level_4);
            barText4.setBackgroundColor(getResources().getColor(R.color.color_4));
            barText6.setText(R.string.tvoc_level_5);
            barText6.setBackgroundColor(getResources().getColor(R.color.color_5));
        } else if (feature.equals("co2")) {
            // Four levels: labels 4 and 5 and their segments are removed, leaving thresholds 1000,
            // 2000 and 3000 between barText1, 2, 3 and 6.
            numLayout4.setVisibility(View.GONE);
            barText4.setVisibility(View.GONE);
            numLayout5.setVisibility(View.GONE);
            barText5.setVisibility(View.GONE);
            numText1.setText("1000");
            barText1.setText(R.string.co2_level_1);
            barText1.setBackgroundColor(getResources().getColor(R.color.color_2));
            numText2.setText("2000");
            barText2.setText(R.string.co2_level_2);
            barText2.setBackgroundColor(getResources().getColor(R.color.color_3));
            numText3.setText("3000");
            barText3.setText(R.string.co2_level_3);
            barText3.setBackgroundColor(getResources().getColor(R.color.color_4));
            barText6.setText(R.string.co2_level_4);
            barText6.setBackgroundColor(getResources().getColor(R.color.color_5));
        }else if (feature.equals("pm10")) {
            numText1.setText("50");
            barText1.setText(R.string.aqi_level_1);
            barText1.setBackgroundColor(getResources().getColor(R.color.color_2));
            numText2.setText("150");
            barText2.setText(R.string.aqi_level_2);
            barText2.setBackgroundColor(getResources().getColor(R.color.color_2));
            numText3.setText("250");
            barText3.setText(R.string.aqi_level_3);
            barText3.setBackgroundColor(getResources().getColor(R.color.color_3));
            numText4.setText("350");
            barText4.setText(R.string.aqi_level_4);
            barText4.setBackgroundColor(getResources().getColor(R.color.color_3));
            numText5.setText("420");
            barText5.setText(R.string.aqi_level_5);
            barText5.setBackgroundColor(getResources().getColor(R.color.color_4));
            barText6.setText(R.string.aqi_level_6);
            barText6.setBackgroundColor(getResources().getColor(R.color.color_5));
        } else if (feature.equals("o3")) {
            numText1.setText("160");
            barText1.setText(R.string.aqi_level_1);
            barText1.setBackgroundColor(getResources().getColor(R.color.color_2));
            numText2.setText("200");
            barText2.setText(R.string.aqi_level_2);
            barText2.setBackgroundColor(getResources().getColor(R.color.color_2));
            numText3.setText("300");
            barText3.setText(R.string.aqi_level_3);
            barText3.setBackgroundColor(getResources().getColor(R.color.color_3));
            numText4.setText("400");
            barText4.setText(R.string.aqi_level_4);
            barText4.setBackgroundColor(getResources().getColor(R.color.color_4));
            numText5.setText("800");
            barText5.setText(R.string.aqi_level_5);
            barText5.setBackgroundColor(getResources().getColor(R.color.color_4));
            barText6.setText(R.string.aqi_level_6);
            barText6.setBackgroundColor(getResources().getColor(R.color.color_5));
        } else if (feature.equals("no2")) {
            numText1.setText("100");
            barText1.setText(R.string.aqi_level_1);
            barText1.setBackgroundColor(getResources().getColor(R.color.color_2));
            numText2.setText("200");
            barText2.setText(R.string.aqi_level_2);
            barText2.setBackgroundColor(getResources().getColor(R.color.color_2));
            numText3.setText("700");
            barText3.setText(R.string.aqi_level_3);
            barText3.setBackgroundColor(getResources().getColor(R.color.color_3));
            numText4.setText("1200");
            barText4.setText(R.string.aqi_level_4);
            barText4.setBackgroundColor(getResources().getColor(R.color.color_3));
            numText5.setText("2340");
            barText5.setText(R.string.aqi_level_5);
            barText5.setBackgroundColor(getResources().getColor(R.color.color_4));
            barText6.setText(R.string.aqi_level_6);
            barText6.setBackgroundColor(getResources().getColor(R.color.color_5));
        } else if (feature.equals("so2")) {
            numText1.setText("150");
            barText1.setText(R.string.aqi_level_1);
            barText1.setBackgroundColor(getResources().getColor(R.color.color_2));
            numText2.setText("500");
            barText2.setText(R.string.aqi_level_2);
            barText2.setBackgroundColor(getResources().getColor(R.color.color_2));
            numText3.setText("650");
            barText3.setText(R.string.aqi_level_3);
            barText3.setBackgroundColor(getResources().getColor(R.color.color_3));
            numText4.setText("800");
            barText4.setText(R.string.aqi_level_4);
            barText4.setBackgroundColor(getResources().getColor(R.color.color_3));
            numText5.setText("1600");
            barText5.setText(R.string.aqi_level_5);
            barText5.setBackgroundColor(getResources().getColor(R.color.color_4));
            barText6.setText(R.string.aqi_level_6);
            barText6.setBackgroundColor(getResources().getColor(R.color.color_5));
        } else if (feature.equals("aqi")) {
            numText1.setText("50");
            barText1.setText(R.string.aqi_level_1);
            barText1.setBackgroundColor(getResources().getColor(R.color.color_2));
            numText2.setText("100");
            barText2.setText(R.string.aqi_level_2);
            barText2.setBackgroundColor(getResources().getColor(R.color.color_2));
            numText3.setText("150");
            barText3.setText(R.string.aqi_level_3);
            barText3.setBackgroundColor(getResources().getColor(R.color.color_3));
            numText4.setText("200");
            barText4.setText(R.string.aqi_level_4);
            barText4.setBackgroundColor(getResources().getColor(R.color.color_3));
            numText5.setText("300");
            barText5.setText(R.string.aqi_level_5);
            barText5.setBackgroundColor(getResources().getColor(R.color.color_4));
            barText6.setText(R.string.aqi_level_6);
            barText6.setBackgroundColor(getResources().getColor(R.color.color_5));
        } else if (feature.equals("co")) {
            numText1.setText("5");
            barText1.setText(R.string.aqi_level_1);
            barText1.setBackgroundColor(getResources().getColor(R.color.color_2));
            numText2.setText("10");
            barText2.setText(R.string.aqi_level_2);
            barText2.setBackgroundColor(getResources().getColor(R.color.color_2));
            numText3.setText("35");
            barText3.setText(R.string.aqi_level_3);
            barText3.setBackgroundColor(getResources().getColor(R.color.color_3));
            numText4.setText("60");
            barText4.setText(R.string.aqi_level_4);
            barText4.setBackgroundColor(getResources().getColor(R.color.color_3));
            numText5.setText("90");
            barText5.setText(R.string.aqi_level_5);
            barText5.setBackgroundColor(getResources().getColor(R.color.color_4));
            barText6.setText(R.string.aqi_level_6);
            barText6.setBackgroundColor(getResources().getColor(R.color.color_5));
        } else if (feature.equals("ultraviolet")) {
            numLayout5.setVisibility(View.GONE);
            barText5
                    .setVisibility(View.GONE);
            numText1.setText("2");
            barText1.setText(R.string.ultraviolet_level_1);
            barText1.setBackgroundColor(getResources().getColor(R.color.color_2));
            numText2.setText("5");
            barText2.setText(R.string.ultraviolet_level_2);
            barText2.setBackgroundColor(getResources().getColor(R.color.color_2));
            numText3.setText("7");
            barText3.setText(R.string.ultraviolet_level_3);
            barText3.setBackgroundColor(getResources().getColor(R.color.color_3));
            numText4.setText("10");
            barText4.setText(R.string.ultraviolet_level_4);
            barText4.setBackgroundColor(getResources().getColor(R.color.color_4));
            barText6.setText(R.string.ultraviolet_level_5);
            barText6.setBackgroundColor(getResources().getColor(R.color.color_5));
        } else if (feature.equals("pollen")) {
            numText1.setText("50");
            barText1.setText(R.string.pollen_level_1);
            barText1.setBackgroundColor(getResources().getColor(R.color.color_2));
            numText2.setText("100");
            barText2.setText(R.string.pollen_level_2);
            barText2.setBackgroundColor(getResources().getColor(R.color.color_2));
            numText3.setText("300");
            barText3.setText(R.string.pollen_level_3);
            barText3.setBackgroundColor(getResources().getColor(R.color.color_3));
            numText4.setText("500");
            barText4.setText(R.string.pollen_level_4);
            barText4.setBackgroundColor(getResources().getColor(R.color.color_4));
            numText5.setText("800");
            barText5.setText(R.string.pollen_level_5);
            barText5.setBackgroundColor(getResources().getColor(R.color.color_4));
            barText6.setText(R.string.pollen_level_6);
            barText6.setBackgroundColor(getResources().getColor(R.color.color_5));
        }
    }

}
