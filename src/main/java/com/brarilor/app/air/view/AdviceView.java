/*
 * A compound view that inflates a layout with three advice rows, each holding an icon and a text.
 * setAdvice first sets the text colour to contrast with a named background, "white" or "black". It
 * then fills rows in list order: each string goes to ChartUtils.adviceText for the row's text and
 * to ChartUtils.adviceIcon for its image. Rows beyond the list's length are hidden.
 */
package com.brarilor.app.air.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarilor.app.air.R;

import java.util.ArrayList;

import unnamed.ChartUtils;

public class AdviceView extends RelativeLayout{
    public AdviceView(Context context) {
        super(context);
        initViews();
    }

    public AdviceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    /**
     * These are public so that callers can restyle or fill single rows directly. The row
     * containers stay package-private.
     */
    public ImageView adviceIcon1,adviceIcon2,adviceIcon3;
    public TextView adviceText1,adviceText2,adviceText3;
    LinearLayout adviceLayout1,adviceLayout2,adviceLayout3;
    private void initViews(){
        // Passing this as the root attaches the inflated children to this view, which is why the
        // findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.advice_layout, this);
        adviceIcon1 = findViewById(R.id.advice_icon_1);
        adviceIcon2 = findViewById(R.id.advice_icon_2);
        adviceIcon3 = findViewById(R.id.advice_icon_3);
        adviceText1 = findViewById(R.id.advice_tv_1);
        adviceText2 = findViewById(R.id.advice_tv_2);
        adviceText3 = findViewById(R.id.advice_tv_3);
        adviceLayout1 = findViewById(R.id.advice_layout_1);
        adviceLayout2 = findViewById(R.id.advice_layout_2);
        adviceLayout3 = findViewById(R.id.advice_layout_3);

    }
    public void setAdvice(ArrayList<String> output, String color){
        // Any other colour name leaves the text colours as they were. A null colour throws here,
        // before any row is touched.
        if(color.equals("white")){
            adviceText1.setTextColor(getResources().getColor(R.color.black_50));
            adviceText2.setTextColor(getResources().getColor(R.color.black_50));
            adviceText3.setTextColor(getResources().getColor(R.color.black_50));
        }else if(color.equals("black")){
            adviceText1.setTextColor(getResources().getColor(R.color.white));
            adviceText2.setTextColor(getResources().getColor(R.color.white));
            adviceText3.setTextColor(getResources().getColor(R.color.white));
        }
        // A null or empty list changes nothing, so the rows keep the visibility and content of the
        // previous call.
        if(output!=null && output.size()!=0){
            if(output.size()==1){
                // Rows past the entries given are hidden, so no advice of an earlier call stays.
                adviceLayout1.setVisibility(VISIBLE);
                adviceLayout2.setVisibility(GONE);
                adviceLayout3.setVisibility(GONE);
                adviceText1.setText(ChartUtils.adviceText(output.get(0)));
                adviceIcon1.setImageResource(ChartUtils.adviceIcon(output.get(0)));
            }else if(output.size()==2){
                adviceLayout1.setVisibility(VISIBLE);
                adviceLayout2.setVisibility(VISIBLE);
                adviceLayout3.setVisibility(GONE);
                adviceText1.setText(ChartUtils.adviceText(output.get(0)));
                adviceIcon1.setImageResource(ChartUtils.adviceIcon(output.get(0)));
                adviceText2.setText(ChartUtils.adviceText(output.get(1)));
                adviceIcon2.setImageResource(ChartUtils.adviceIcon(output.get(1)));
            }else{
                adviceLayout1.setVisibility(VISIBLE);
                adviceLayout2.setVisibility(VISIBLE);
                adviceLayout3.setVisibility(VISIBLE);
                adviceText1.setText(ChartUtils.adviceText(output.get(0)));
                adviceIcon1.setImageResource(ChartUtils.adviceIcon(output.get(0)));
                adviceText2.setText(ChartUtils.adviceText(output.get(1)));
                adviceIcon2.setImageResource(ChartUtils.adviceIcon(output.get(1)));
                adviceText3.setText(ChartUtils.adviceText(output.get(2)));
                adviceIcon3.setImageResource(ChartUtils.adviceIcon(output.get(2)));
            }
        }
    }
}
