/*
 * Lets the user type an email address and send a device share to it. The device arrives as the
 * serializable "snow" extra. The top bar's Send action stays disabled while the field is empty.
 * Tapping it calls apiClient.sendEmail with the device's pairId (null when no device was passed)
 * and the typed text. On success the screen finishes; on failure it shows a toast with the HTTP
 * code.
 */
package com.brarilor.app.air.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import com.brarilor.app.air.R;
import com.brarilor.app.air.device.Snow;
import com.brarilor.app.commonview.CommonTopbar;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ToastHelper;

public class SendEmailActivity extends BaseActivity {
    EditText emailEdit;
    Snow snow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_by_email);
        // The watcher is a field initialiser, so it already exists when it is attached here in
        // onCreate.
        emailEdit = findViewById(R.id.send_email_et);
        emailEdit.addTextChangedListener(textWatcher);
        // topBar must have been found by setContentView. Actions start disabled because the field
        // starts empty.
        topBar.disableActions();
        snow = (Snow) getIntent().getSerializableExtra("snow");
        topBar.addAction(getString(R.string.send), new CommonTopbar.ActionListener() {
            @Override
            public void onItemClick(int id) {
                //to send email

                apiClient.sendEmail(snow != null ? snow.pairId : null, emailEdit.getText().toString(), new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        Log.e("success", data.toString());
                        finish();
                    }

                    @Override
                    public void onError(int code, Object result) {
                        new ToastHelper(getApplicationContext(),"Http Error: code = "+code).show();
                    }
                });
            }
        });
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // An empty field disables sending. Any other edit enables it.
            if (s.length() == 0) {
                topBar.disableActions();
            } else {
                topBar.enableActions();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
