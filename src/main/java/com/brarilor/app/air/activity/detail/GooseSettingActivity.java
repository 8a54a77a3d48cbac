/*
 * Shows the settings for one Goose passed in as a serializable extra and sends each row to another
 * screen: renaming through SetNameActivity for a result, firmware update through GooseDfuActivity,
 * CSV export through PushCsvDataActivity, feedback through QAActivity, and deletion after a
 * confirm dialog. Renames and deletions are reported back to the caller through setResult:
 * RESULT_OK plus the name for a rename, 0x000000FF after a delete.
 */
package com.brarilor.app.air.activity.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.BaseActivity;
import com.brarilor.app.air.activity.setting.QAActivity;
import com.brarilor.app.air.device.Goose;
import com.brarilor.app.air.manager.DeviceManager;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ToastHelper;

public class GooseSettingActivity extends BaseActivity {
    RelativeLayout deviceNameLayout, updateLayout, deleteLayout, pushCsvLayout, feedbackLayout;

    TextView nameText;

    Goose goose;

    BluetoothDevice device;

    String version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goose_setting);
        deviceNameLayout = findViewById(R.id.set_device_name_layout);
        updateLayout = findViewById(R.id.set_device_update_layout);
        deleteLayout = findViewById(R.id.set_device_delete_layout);
        pushCsvLayout = findViewById(R.id.set_push_goose_csv_layout);
        feedbackLayout = findViewById(R.id.set_device_feedback);

        nameText = findViewById(R.id.device_setting_name);

        Intent intent = getIntent();
        // goose comes from the intent itself, while the DFU and CSV screens receive only its id
        // and look it up again in DeviceManager.
        goose = (Goose) intent.getSerializableExtra("goose");
        device = intent.getParcelableExtra("device");
        nameText.setText(goose.name);
        version = goose.version;

        Log.e("GooseSetting", goose.name + "--" + goose.mac);

        deviceNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra keys type, name and pairId are the ones SetNameActivity reads.
                Intent intent = new Intent(GooseSettingActivity.this, SetNameActivity.class);
                intent.putExtra("type","goose");
                intent.putExtra("name", goose.name);
                intent.putExtra("pairId", goose.pairId);
                // This request code must equal the case in onActivityResult, or the returned name
                // is ignored.
                startActivityForResult(intent, 0x00FF0321);
            }
        });

        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GooseSettingActivity.this, GooseDfuActivity.class);
                // device may be null, in which case GooseDfuActivity skips binding its Bluetooth
                // service and never connects.
                intent.putExtra("device", device);
                intent.putExtra("goose_id",goose.getId());
                startActivity(intent);
            }
        });

        pushCsvLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GooseSettingActivity.this, PushCsvDataActivity.class);
                // PushCsvDataActivity compares this value with equals, so the capitalised "Goose"
                // must match exactly.
                intent.putExtra("type","Goose");
                intent.putExtra("id",goose.getId());
                startActivity(intent);
            }
        });

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(GooseSettingActivity.this,R.style.Theme_AppCompat_Light_Dialog_Alert_Self);
                builder.setTitle(R.string.delete_device);
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // The local device list changes only after the server confirms; on failure
                        // a toast is shown and this screen stays open.
                        apiClient.deleteDevice(goose.pairId, goose.pairType, new ApiClient.ResponseCallback() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                DeviceManager.getInstance().delete(goose);
                                dialog.dismiss();
                                // 0x000000FF (255) differs from RESULT_OK (-1) and RESULT_CANCELED
                                // (0), which lets the caller tell a deletion apart from a rename.
                                setResult(0x000000FF);
                                finish();
                            }

                            @Override
                            public void onFailure(int code, Object e) {
                                new ToastHelper(getApplicationContext(), getString(R.string.net_error)).show();
                            }
                        });

                    }
                });
                builder.show();
            }
        });

        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GooseSettingActivity.this, QAActivity.class);
                intent.putExtra("pair_id", goose.pairId);
                intent.putExtra("model", "Goose");
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 0x00FF0321:
                // Only a successful return that carries a name is applied. The label, the goose
                // object and the saved device list are updated, and the same data is passed on so
                // this screen's caller also sees the new name.
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("name")) {
                    String name = data.getStringExtra("name");
                    nameText.setText(name);
                    goose.setName(name);
                    DeviceManager.getInstance().saveCurrentList();
                    setResult(Activity.RESULT_OK, data);
                }
                break;
        }

    }
}
