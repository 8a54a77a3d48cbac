/*
 * Lets the user edit a device's name and saves it on the server through renameDevice, keyed by the
 * pairId extra. The field starts out holding the current name, focused, with the cursor at its
 * end. On completion, an empty field falls back to the original name. Only a server success
 * returns the name to the caller with RESULT_OK and closes the screen.
 */
package com.brarilor.app.air.activity.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.widget.EditText;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.BaseActivity;
import com.brarilor.app.commonview.CommonTopbar;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ToastHelper;

public class SetNameActivity extends BaseActivity {
    EditText nameEdit;

    String pairId;
    String type, originalName;
    SpannableString nameSpannable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_name);
        nameEdit = findViewById(R.id.set_name_et);

        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        originalName = intent.getStringExtra("name");
        pairId = intent.getStringExtra("pairId");

        nameSpannable = new SpannableString(originalName);
        nameEdit.setText(nameSpannable);
        // The cursor goes after the last character (position 5 for a 5-character name), so typing
        // adds to the end.
        nameEdit.setSelection(nameSpannable.length());
        nameEdit.requestFocus();

        topBar.addAction(getString(R.string.complete), new CommonTopbar.ActionListener() {
            @Override
            public void onItemClick(int pos) {
                String name = nameEdit.getText().toString();
                // Only an exactly empty string falls back to the original name, and a name made of
                // spaces is sent as typed. The request is sent even when the name is unchanged.
                if (name.equalsIgnoreCase("")) {
                    name = originalName;
                }

                // The name is copied into a final local so the anonymous callback can use it.
                final String finalName = name;
                apiClient.renameDevice(name, pairId, new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        Log.d("setName", json.toString());
                        Intent data = new Intent();
                        data.putExtra("name", finalName);
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }

                    @Override
                    public void onFailure(int code, Object e) {
                        // On failure the screen stays open with the code shown before the message,
                        // so the user can try again.
                        new ToastHelper(SetNameActivity.this,code+"-"+getString(R.string.net_error)).show();
                    }
                });
            }
        });


    }
}
