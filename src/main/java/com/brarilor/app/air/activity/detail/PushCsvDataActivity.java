/*
 * Asks for an email address and sends a CSV export request for one Goose or Snow device to the
 * server. The type and id extras choose which DeviceManager lookup supplies the device id and
 * name, and the screen closes at once if the device is not found. The top bar's submit action
 * checks the email and calls pushCsvData with the phone's TVOC and temperature unit settings.
 */
package com.brarilor.app.air.activity.detail;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.BaseActivity;
import com.brarilor.app.air.device.Goose;
import com.brarilor.app.air.device.Snow;
import com.brarilor.app.air.manager.DeviceManager;
import com.brarilor.app.air.manager.PhoneManager;
import com.brarilor.app.commonview.CommonTopbar;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ToastHelper;

public class PushCsvDataActivity extends BaseActivity {

    TextView csvMsgText;
    EditText emailEdit;

    String deviceId, name, type;

    Goose goose;
    Snow snow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_data_csv);
        csvMsgText = findViewById(R.id.set_csv_msg);
        emailEdit = findViewById(R.id.set_email_et);

        Intent intent = getIntent();
        String id = intent.getStringExtra("id");
        type = intent.getStringExtra("type");
        if(type.equals("Goose")){
            goose = DeviceManager.getInstance().getGooseById(id);
            if(goose == null){
                // The return is needed because finish does not stop onCreate; without it, the code
                // below would run with no device loaded.
                finish();
                return;
            }
            this.deviceId = goose.deviceId;
            name = goose.name;
        }else if(type.equals("Snow")){
            snow = DeviceManager.getInstance().getSnowById(id);
            if(snow == null){
                finish();
                return;
            }
            this.deviceId = snow.deviceId;
            name = snow.name;
        }

        csvMsgText.setText(String.format(getString(R.string.push_csv_msg), name));

        topBar.addAction(getString(R.string.submit), new CommonTopbar.ActionListener() {
            @Override
            public void onItemClick(int pos) {
                String email = emailEdit.getText().toString();
                // Only an empty field is rejected, and the address format is not checked here.
                if(email.equalsIgnoreCase("")){
                    new ToastHelper(PushCsvDataActivity.this,getString(R.string.text_cannot_null)).show();
                }else{
                    apiClient.pushCsvData(PushCsvDataActivity.this.deviceId, name, email, type, PhoneManager.getInstance(getApplicationContext()).getTvocUnit(), PhoneManager.getInstance(getApplicationContext()).getTempUnit(), new ApiClient.ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            new ToastHelper(PushCsvDataActivity.this,getString(R.string.submit_success)).show();
                            finish();
                        }

                        @Override
                        public void onFailure(int code, Object e) {
                            // On failure the screen stays open, and the toast puts the code before
                            // the message, for example "500-" followed by the error text.
                            new ToastHelper(PushCsvDataActivity.this,code+"-"+getString(R.string.net_error)).show();
                        }
                    });
                }
            }
        });



    }

}
