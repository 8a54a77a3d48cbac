/*
 * Explains one air-quality measure chosen by the "type" extra and shows the "value" extra next to
 * it. A label shows the US or CN standard, according to PhoneManager's setting. For each known
 * type the screen sets the title, the unit and up to eight message lines, making msg4 to msg8
 * visible only for the types that fill them. The detail bar is given the type and the screen
 * width. An unknown type leaves the layout defaults but still shows the value, while a null type
 * shows neither.
 */
package com.brarilor.app.air.activity.detail;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.BaseActivity;
import com.brarilor.app.air.manager.PhoneManager;
import com.brarilor.app.air.view.DetailBarView;

import unnamed.ActivityHelper;

public class ValueDetailActivity extends BaseActivity{

    TextView valueText;
    TextView unitText;
    TextView msg1Text;
    TextView msg2Text;
    TextView msg3Text;
    TextView msg4Text;
    TextView msg5Text;
    TextView msg6Text;
    TextView msg7Text;
    TextView msg8Text;
    TextView standardText;

    DetailBarView detailBar;

    /**
     * Matched against the literal keys below, such as "pm25", "tvoc" or "aqi"; null skips all of
     * the filling.
     */
    String detailType;
    String detailValue;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_value_detail);
        valueText=findViewById(R.id.detail_value_tv);
        unitText=findViewById(R.id.detail_unit_tv);
        msg1Text=findViewById(R.id.detail_msg1);
        msg2Text=findViewById(R.id.detail_msg2);
        msg3Text=findViewById(R.id.detail_msg3);
        msg4Text=findViewById(R.id.detail_msg4);
        msg5Text=findViewById(R.id.detail_msg5);
        msg6Text=findViewById(R.id.detail_msg6);
        msg7Text=findViewById(R.id.detail_msg7);
        msg8Text=findViewById(R.id.detail_msg8);
        detailBar=findViewById(R.id.detail_bar);
        standardText=findViewById(R.id.city_standard_tv);




        // Only the exact value "us" selects the US label; any other standard shows the CN label.
        if(PhoneManager.getInstance(getApplicationContext()).getStandard().equals("us")){
            standardText.setText(getString(R.string.us_standard));
        }else{
            standardText.setText(getString(R.string.cn_standard));
        }


        Intent intent=getIntent();
        detailType=intent.getStringExtra("type");
        detailValue=intent.getStringExtra("value");

        standardText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        //初始化值和进度
        LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)detailBar.getLayoutParams();
        int width=layoutParams.width;
        DisplayMetrics dm=new DisplayMetrics();
        Display display=getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        // Screen width in pixels of the default display, passed to the detail bar together with
        // the type.
        int screenWidth=dm.widthPixels;
        // With no type, neither the bar, the title, the messages nor the value text are set.
        if(detailType!=null){
            detailBar.setType(detailType,screenWidth);
            if(detailType.equals("pm25")){
                setTitleRes(R.string.about_pm25);
                unitText.setText(ActivityHelper.PM_UNIT);
                msg1Text.setText(getString(R.string.pm_msg1));
                msg2Text.setText(getString(R.string.pm_msg2));
            }else if(detailType.equals("tvoc")){
                setTitleRes(R.string.about_tvoc);
                // Unlike the other measures, TVOC's unit comes from PhoneManager's setting rather
                // than from a fixed constant.
                unitText.setText(PhoneManager.getInstance(getApplicationContext()).getTvocUnit());
                // TVOC uses all eight message lines, so the five lines that are hidden by default
                // are made visible first.
                msg4Text.setVisibility(View.VISIBLE);
                msg5Text.setVisibility(View.VISIBLE);
                msg6Text.setVisibility(View.VISIBLE);
                msg7Text.setVisibility(View.VISIBLE);
                msg8Text.setVisibility(View.VISIBLE);

                msg1Text.setText(getString(R.string.tvoc_msg1));
                msg2Text.setText(getString(R.string.tvoc_msg2));
                msg3Text.setText(getString(R.string.tvoc_msg3));
                msg4Text.setText(getString(R.string.tvoc_msg4));
                msg5Text.setText(getString(R.string.tvoc_msg5));
                msg6Text.setText(getString(R.string.tvoc_msg6));
                msg7Text.setText(getString(R.string.tvoc_msg7));
                msg8Text.setText(getString(R.string.tvoc_msg8));
            }else if(detailType.equals("co2")){
                setTitleRes(R.string.about_co2);
                unitText.setText(ActivityHelper.CO2_UNIT);
                msg1Text.setText(getString(R.string.co2_msg1));
                msg2Text.setText(getString(R.string.co2_msg2));
                msg3Text.setText(getString(R.string.co2_msg3));
            }else if(detailType.equals("pm10")){
                // Formula titles are set as literal text rather than string resources.
                setTitleText("PM10");
                unitText.setText(ActivityHelper.PM_UNIT);
                msg1Text.setText(getString(R.string.pm10_msg1));
                msg2Text.setText(getString(R.string.pm10_msg2));
                msg3Text.setText(getString(R.string.pm10_msg3));
            }else if(detailType.equals("o3")){
                setTitleText("O3");
                unitText.setText(ActivityHelper.PM_UNIT);
                msg1Text.setText(getString(R.string.o3_msg1));
                msg2Text.setText(getString(R.string.o3_msg2));
                msg3Text.setText(getString(R.string.o3_msg3));
            }else if(detailType.equals("no2")){
                setTitleText("NO2");
                unitText.setText(ActivityHelper.PM_UNIT);
                msg1Text.setText(getString(R.string.no2_msg1));
                msg2Text.setText(getString(R.string.no2_msg2));
            }else if(detailType.equals("so2")){
                setTitleText("SO2");
                unitText.setText(ActivityHelper.PM_UNIT);
                msg1Text.setText(getString(R.string.so2_msg1));
                msg2Text.setText(getString(R.string.so2_msg2));
                msg3Text.setText(getString(R.string.so2_msg3));
            }else if(detailType.equals("pollen")){
                setTitleRes(R.string.pollen);
                // Pollen, ultraviolet and AQI have no unit, so the unit text is cleared.
                unitText.setText("");
                msg4Text.setVisibility(View.VISIBLE);
                msg1Text.setText(getString(R.string.pollen_msg1));
                msg2Text.setText(getString(R.string.pollen_msg2));
                msg3Text.setText(getString(R.string.pollen_msg3));
                msg4Text.setText(getString(R.string.pollen_msg4));
            }else if(detailType.equals("ultraviolet")){
                setTitleRes(R.string.ultraviolet);
                unitText.setText("");
                msg4Text.setVisibility(View.VISIBLE);
                msg1Text.setText(getString(R.string.ultraviolet_msg1));
                msg2Text.setText(getString(R.string.ultraviolet_msg2));
                msg3Text.setText(getString(R.string.ultraviolet_msg3));
                msg4Text.setText(getString(R.string.ultraviolet_msg4));
            }
            else if(detailType.equals("aqi")){
                setTitleRes(R.string.aqi);
                unitText.setText("");
                msg4Text.setVisibility(View.VISIBLE);
                msg5Text.setVisibility(View.VISIBLE);
                msg6Text.setVisibility(View.VISIBLE);
                msg7Text.setVisibility(View.VISIBLE);
                msg8Text.setVisibility(View.VISIBLE);
                msg1Text.setText(getString(R.string.aqi_msg1));
                msg2Text.setText(getString(R.string.aqi_msg2));
                msg3Text.setText(getString(R.string.aqi_msg3));
                msg4Text.setText(getString(R.string.aqi_msg4));
                msg5Text.setText(getString(R.string.aqi_msg5));
                msg6Text.setText(getString(R.string.aqi_msg6));
                msg7Text.setText(getString(R.string.aqi_msg7));
            }
            else if(detailType.equals("co")){
                setTitleText("CO");
                unitText.setText(ActivityHelper.CO_UNIT);
                msg1Text.setText(getString(R.string.co_msg1));
                msg2Text.setText(getString(R.string.co_msg2));
            }
            // Shown for every non-null type, including unrecognised ones, exactly as the string
            // was passed.
            valueText.setText(detailValue);
        }
    }

    /**
     * Resolves the string resource and hands it to setTitleText, which sets it with
     * Activity.setTitle.
     */
    private void setTitleRes(@StringRes int res){
        setTitleText(getString(res));
    }
    private void setTitleText(String text){
        setTitle(text);
    }
    @Override
    protected boolean isTransparentStatusBar(){
        return true;
    }
}
