/*
 * Shows a two-row picker for the air-quality standard, "cn" or "us", which is read from and
 * written to the shared PhoneManager instance. onCreate highlights the stored choice. Each row's
 * click handler then repaints both rows, saves its code at once and sets RESULT_OK so the calling
 * screen can tell that a choice was made. Any stored value other than "us", in any letter case, is
 * shown as "cn".
 */
package com.brarilor.app.air.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.BaseActivity;
import com.brarilor.app.air.manager.PhoneManager;

import unnamed.ActivityHelper;

public class AirStandardActivity extends BaseActivity {

    RelativeLayout cnStandardLayout;
    RelativeLayout usStandardLayout;
    TextView cnStandardText;
    TextView usStandardText;
    ImageView cnStandardImage;
    ImageView usStandardImage;
    /**
     * Holds the stored standard. It is fetched once in onCreate and used by both click handlers.
     */
    PhoneManager phoneManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_air_standard);
        cnStandardLayout = findViewById(R.id.cn_standard_layout);
        cnStandardText = findViewById(R.id.cn_standard_tv);
        cnStandardImage = findViewById(R.id.cn_standard_img);
        usStandardLayout = findViewById(R.id.us_standard_layout);
        usStandardText = findViewById(R.id.us_standard_tv);
        usStandardImage = findViewById(R.id.us_standard_img);
        phoneManager = PhoneManager.getInstance(this);


        // equalsIgnoreCase makes "US" or "Us" select the US row too; every other value falls
        // through to the CN branch.
        if (phoneManager.getStandard().equalsIgnoreCase("us")) {
            cnStandardImage.setVisibility(View.GONE);
            cnStandardText.setTextColor(getResources().getColor(R.color.unit_color_black));
            usStandardText.setTextColor(getResources().getColor(R.color.unit_color_blue));
            usStandardImage.setVisibility(View.VISIBLE);
        } else {
            cnStandardImage.setVisibility(View.VISIBLE);
            cnStandardText.setTextColor(getResources().getColor(R.color.unit_color_blue));
            usStandardText.setTextColor(getResources().getColor(R.color.unit_color_black));
            usStandardImage.setVisibility(View.GONE);
        }

        // Repeats the CN look of the else branch above and then persists "cn". The result is set
        // even when CN was already selected.
        cnStandardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cnStandardImage.setVisibility(View.VISIBLE);
                cnStandardText.setTextColor(getResources().getColor(R.color.unit_color_blue));
                usStandardText.setTextColor(getResources().getColor(R.color.unit_color_black));
                usStandardImage.setVisibility(View.GONE);
                phoneManager.setStandard("cn");
                setResult(RESULT_OK);
            }
        });

        // Mirrors the CN handler; the painting here matches the "us" branch of the initial check.
        usStandardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cnStandardImage.setVisibility(View.GONE);
                cnStandardText.setTextColor(getResources().getColor(R.color.unit_color_black));
                usStandardText.setTextColor(getResources().getColor(R.color.unit_color_blue));
                usStandardImage.setVisibility(View.VISIBLE);
                phoneManager.setStandard("us");
                setResult(RESULT_OK);
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityHelper.onPause(this);
    }
}
