/*
 * Settings screen for one Snow device, found through the "snow_id" extra; if the device is unknown
 * the activity closes at once. On creation it binds to MqttService, publishes a version request to
 * the device and shows the version that comes back, which it then hands to the update screen. Rows
 * open the screens for renaming, sharing, CSV export, firmware update and feedback. Delete asks
 * for confirmation, calls the server and only then removes the device locally, returning result
 * code 255. A rename result is written to the device, saved through DeviceManager and passed back
 * to the caller with RESULT_OK.
 */
package com.brarilor.app.air.activity.detail;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.BaseActivity;
import com.brarilor.app.air.activity.ShareActivity;
import com.brarilor.app.air.activity.setting.QAActivity;
import com.brarilor.app.air.device.MqttService;
import com.brarilor.app.air.device.Snow;
import com.brarilor.app.air.manager.DeviceManager;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.MqttCommands;
import unnamed.ToastHelper;

public class SnowSettingActivity extends BaseActivity {
    RelativeLayout nameLayout;
    RelativeLayout pushCsvLayout;
    RelativeLayout deleteLayout;
    RelativeLayout shareLayout;
    RelativeLayout updateLayout;
    RelativeLayout feedbackLayout;


    /**
     * Device being configured; after the check in onCreate it is non-null, and every click
     * listener relies on that.
     */
    Snow snow;
    Switch notiSwitch;
    TextView versionText;
    TextView nameText;

    /**
     * Null until onServiceConnected runs; this screen only uses it inside that callback.
     */
    MqttService mqttService;
    String snowId;
    /**
     * Last version the device reported over MQTT; it stays null until the reply arrives, so
     * tapping the update row earlier passes a null "version" extra.
     */
    String version;
    /**
     * Kept so onDestroy can unbind; it stays null when onCreate finishes early, which is why
     * onDestroy checks it.
     */
    private ServiceConnection serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        snowId=getIntent().getStringExtra("snow_id");
        snow=DeviceManager.getInstance().getSnowById(snowId);
        // A missing or unknown id finishes the activity before any layout is set or service bound;
        // the return skips every later step.
        if(snow==null){
            finish();
            return;
        }
        setContentView(R.layout.activity_snow_setting);
        nameLayout=findViewById(R.id.set_device_name_layout);
        shareLayout=findViewById(R.id.set_device_share_layout);
        updateLayout=findViewById(R.id.set_device_update_layout);
        deleteLayout=findViewById(R.id.set_device_delete_layout);
        pushCsvLayout=findViewById(R.id.set_push_data_csv_layout);
        notiSwitch=findViewById(R.id.device_noti_switch);
        versionText=findViewById(R.id.device_setting_version);
        nameText=findViewById(R.id.device_setting_name);
        feedbackLayout=findViewById(R.id.set_device_feedback);

        serviceConnection=new ServiceConnection(){
            @Override
            public void onServiceConnected(ComponentName name,IBinder binder){
                // The binder from MqttService is its MqttBinder, which hands out the running
                // service instance.
                mqttService=((MqttService.MqttBinder)binder).getService();
                // The version request goes out as soon as the connection exists, addressed by the
                // device id; the answer comes back through onDeviceVersion below.
                mqttService.publish(MqttCommands.versionRequest(),snow.getId());
                // Only the version callback does anything on this screen; the data, battery and
                // upgrade callbacks are left empty.
                mqttService.setListener(new MqttService.MqttListener(){
                    @Override
                    public void onDeviceVersion(final String ver,String status){
                        // The label and the stored version are both set inside runOnUiThread, so
                        // the update-row click, which runs on the UI thread, reads the version on
                        // that same thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                versionText.setText(ver);
                                version=ver;
                            }
                        });
                    }

                    @Override
                    public void onDataChange(JSONObject jb){}

                    @Override
                    public void onBatteryStatus(int state,int level,String connectType){}
                    @Override
                    public void onUpgrade(String status,int progress){
                    }
                });
            };
            @Override
            public void onServiceDisconnected(ComponentName name){

            }
        };
        Intent bindIntent=new Intent(this.getApplicationContext(),MqttService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running; the binding is
        // released in onDestroy.
        bindService(bindIntent,serviceConnection,BIND_AUTO_CREATE);
        nameText.setText(snow.name);
        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(SnowSettingActivity.this,SetNameActivity.class);
                intent.putExtra("type","snow");
                intent.putExtra("name",snow.name);
                intent.putExtra("pairId",snow.pairId);
                // The rename screen gets type "snow", the current name and the pairId; the request
                // code is matched again in onActivityResult.
                startActivityForResult(intent,0x00ff0321);
            }
        });
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(SnowSettingActivity.this,ShareActivity.class);
                intent.putExtra("snow_id",snow.getId());
                startActivity(intent);
            }
        });

        notiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
        pushCsvLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(SnowSettingActivity.this,PushCsvDataActivity.class);
                intent.putExtra("type","Snow");
                intent.putExtra("id",snow.getId());
                startActivity(intent);
            }
        });
        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(SnowSettingActivity.this,SnowUpdateActivity.class);
                // The version here is the one from the MQTT reply, or null if none has arrived
                // yet.
                intent.putExtra("version",version);
                intent.putExtra("snow_id",snow.getId());
                startActivity(intent);
            }
        });
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirmation dialog; cancel only dismisses it, and nothing is deleted.
                AlertDialog.Builder builder=new AlertDialog.Builder(SnowSettingActivity.this,R.style.Theme_AppCompat_Light_Dialog_Alert_Self);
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
                        // The server deletion is keyed by pairId and pairType; the local list is
                        // only changed in onSuccess.
                        apiClient.deleteDevice(snow.pairId, snow.pairType, new ApiClient.ResponseCallback() {
                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                // After the server confirms, the device is removed locally, the
                                // dialog closed, and result code 255 set before finishing so the
                                // caller can tell the device is gone.
                                DeviceManager.getInstance().delete(snow);
                                dialog.dismiss();
                                setResult(255);
                                finish();
                            }

                            @Override
                            public void onFailure(int code, Object message) {
                                // On failure the dialog stays open and the device stays in the
                                // list; the same network-error toast shows whatever the code.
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
            public void onClick(View view) {
                Intent intent=new Intent(SnowSettingActivity.this,QAActivity.class);
                // The feedback screen gets model "Snow", the pair id and type 1.
                intent.putExtra("model","Snow");
                intent.putExtra("pair_id",snow.pairId);
                intent.putExtra("type",1);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Skipped when onCreate finished early and never created the connection.
        if(serviceConnection!=null)
            unbindService(serviceConnection);
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Only the rename request is handled; a result that is not RESULT_OK, has no data, or
        // lacks a "name" extra changes nothing.
        if(requestCode==0x00ff0321){
            if(resultCode==RESULT_OK&&data!=null){
                if(data.hasExtra("name")){
                    String name=data.getStringExtra("name");
                    nameText.setText(name);
                    snow.setName(name);
                    // The new name is saved to the stored device list right after it is set on the
                    // device object.
                    DeviceManager.getInstance().saveCurrentList();
                    // The rename result intent is passed back unchanged, so the caller also
                    // receives the new name.
                    setResult(RESULT_OK,data);
                }
            }
        }
    }

}
