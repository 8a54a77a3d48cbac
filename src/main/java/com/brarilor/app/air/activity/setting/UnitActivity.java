/*
 * Shows two radio groups, checks the buttons that match the units stored by the phone manager, and
 * on any change stores both chosen units together. Button texts serve as the stored values, so the
 * Celsius and mg buttons get their texts from the helper's defaults before any lookup.
 */
package com.brarilor.app.air.activity.setting;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.BaseActivity;
import com.brarilor.app.air.manager.PhoneManager;

import unnamed.ActivityHelper;

/** Picks the temperature unit (℃/℉) and the TVOC unit (mg/m³/ppm); each choice is stored at once. */
public class UnitActivity extends BaseActivity {
    private RadioGroup tempGroup, tvocGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit);
        setTitle(R.string.ui_unit_title);
        tempGroup = findViewById(R.id.unit_temp_group);
        tvocGroup = findViewById(R.id.unit_tvoc_group);
        ((RadioButton) findViewById(R.id.unit_temp_c)).setText(ActivityHelper.DEFAULT_TEMP_UNIT);
        ((RadioButton) findViewById(R.id.unit_tvoc_mg)).setText(ActivityHelper.DEFAULT_TVOC_UNIT);

        PhoneManager phoneManager = PhoneManager.getInstance(this);
        check(tempGroup, phoneManager.getTempUnit());
        check(tvocGroup, phoneManager.getTvocUnit());

        // Listeners are attached after the initial checks, so restoring the stored units does not
        // store them again; setResult marks the change for the calling screen.
        RadioGroup.OnCheckedChangeListener save = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                PhoneManager.getInstance(UnitActivity.this).setUnit(checkedUnit(tempGroup), checkedUnit(tvocGroup));
                setResult(RESULT_OK);
            }
        };
        tempGroup.setOnCheckedChangeListener(save);
        tvocGroup.setOnCheckedChangeListener(save);
    }

    /**
     * Every child of the group must be a RadioButton or the cast fails; a unit that matches no
     * button text leaves the group as it was.
     */
    private void check(RadioGroup group, String unit) {
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            if (button.getText().toString().equals(unit)) group.check(button.getId());
        }
    }

    /**
     * Returns the text of the checked button, so one button in the group must be checked.
     */
    private String checkedUnit(RadioGroup group) {
        return ((RadioButton) findViewById(group.getCheckedRadioButtonId())).getText().toString();
    }
}
