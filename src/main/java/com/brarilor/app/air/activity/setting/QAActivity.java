/*
 * Collects a feedback or contact message and sends it through the API client's submitFeedback. The
 * intent's "type" extra picks the title and decides whether device model and pair id are sent: 1
 * takes them from the intent, and 2 sends empty strings. A text watcher dims the next button while
 * the message is empty, and submit checks again. On success the form layout is swapped for a
 * success layout whose button closes the screen.
 */
package com.brarilor.app.air.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.BaseActivity;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppInfo;
import unnamed.ToastHelper;

public class QAActivity extends BaseActivity {

    RelativeLayout layout1;
    RelativeLayout layout2;
    Button nextButton;
    Button submitSuccessButton;
    EditText contentEdit;
    EditText phoneEdit;
    /**
     * Sent with the feedback; it stays null when type is neither 1 nor 2.
     */
    String model;
    String pairId;
    /**
     * Defaults to 0 when the intent carries no "type" extra, and 0 matches neither branch below.
     */
    int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qa);
        Intent intent = getIntent();
        type = intent.getIntExtra("type", 0);
        nextButton = findViewById(R.id.nextBtn);
        submitSuccessButton = findViewById(R.id.submit_success_btn);
        layout1 = findViewById(R.id.qa_layout1);
        layout2 = findViewById(R.id.qa_layout2);
        contentEdit = findViewById(R.id.content_et);
        phoneEdit = findViewById(R.id.phone_et);


        if (type == 1) {
            setTitle(getString(R.string.qa));
            model = intent.getStringExtra("model");
            pairId = intent.getStringExtra("pair_id");
        } else if (type == 2) {
            setTitle(getString(R.string.contact_to_us));
            model = "";
            pairId = "";
        }

        // Starts in the same state that the watcher gives an empty message.
        nextButton.setAlpha(0.5f);
        nextButton.setClickable(false);
        contentEdit.addTextChangedListener(textWatcher);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        submitSuccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * Only afterTextChanged acts. Any text, even a single space, gives full opacity and a
     * clickable button, while an empty field gives alpha 0.5 and not clickable.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                nextButton.setAlpha(1.0f);
                nextButton.setClickable(true);
            } else {
                nextButton.setAlpha(0.5f);
                nextButton.setClickable(false);
            }
        }
    };


    private void submit() {
        // Guards against an empty message whatever the button state; an empty message shows
        // text_cannot_null instead.
        if (!TextUtils.isEmpty(contentEdit.getText().toString())) {
            // The phone field is sent as typed and may be empty, since only the content is
            // checked.
            apiClient.submitFeedback(type, phoneEdit.getText().toString(), contentEdit.getText().toString(), model, pairId, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject msg) {
                    // Replaces the form with the success view, whose button finishes the activity.
                    layout1.setVisibility(View.GONE);
                    layout2.setVisibility(View.VISIBLE);
                    AppInfo.hideKeyboard(contentEdit);
                }

                @Override
                public void onFailure(int code, Object message) {
                    // message.toString() throws if the failure object is null.
                    Log.e("Error", code + "--" + message.toString());
                    new ToastHelper(QAActivity.this, code + "--" + getString(R.string.net_error)).show();
                    // Puts focus and the keyboard back on the message so the user can retry with
                    // the text kept.
                    contentEdit.requestFocus();
                    AppInfo.showKeyboard(contentEdit);
                }
            });
        } else {
            new ToastHelper(this, getString(R.string.text_cannot_null)).show();
        }
    }
}
