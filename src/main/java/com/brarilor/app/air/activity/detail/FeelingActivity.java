/*
 * Shows how a temperature and humidity reading feels, both in a FeelingVIew and in a text line.
 * The reading arrives through intent extras in hundredths, and the text divides by 100, so a temp
 * of 2650 shows as 26.5 followed by the phone's temperature unit.
 */
package com.brarilor.app.air.activity.detail;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.BaseActivity;
import com.brarilor.app.air.manager.PhoneManager;
import com.brarilor.app.air.view.FeelingVIew;

import unnamed.ActivityHelper;

public class FeelingActivity extends BaseActivity {

    FeelingVIew feelingView;
    TextView feelingText;

    float temperature, humidity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feeling);

        feelingView = findViewById(R.id.feeling_view);
        feelingText = findViewById(R.id.feeling_tv);

        Intent intent = getIntent();
        if(intent.getBooleanExtra("has_value", false)){
            // If has_value is true but a key is missing, humidity defaults to 4000 and temperature
            // to 2600, which the text shows as 40.0% and 26.0.
            humidity = intent.getFloatExtra("humi", 4000);
            temperature = intent.getFloatExtra("temp", 2600);

            Log.e("feeling", humidity + "--" + temperature);

            feelingView.setReading(temperature, humidity, PhoneManager.getInstance(getApplicationContext()).getTempUnit());
            feelingText.setText(getString(R.string.temp_humi_value, String.valueOf(temperature/100)+PhoneManager.getInstance(getApplicationContext()).getTempUnit(), String.valueOf(humidity/100)+"%"));
        }else {
            // Without a reading, both placeholders come from ActivityHelper formatters that are
            // given null.
            feelingText.setText(getString(R.string.temp_humi_value, ActivityHelper.formatTemp((Float) null), ActivityHelper.formatValue(null)));
        }
    }

    @Override
    protected boolean isTransparentStatusBar() {
        return true;
    }
}
