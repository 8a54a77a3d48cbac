/*
 * Firmware update screen for a Snow device. On creation it asks the server whether an upgrade
 * exists for the current version on the "release" channel. A reply with upgrade_sign "1" stores
 * the download URL, MD5, new version and description, then swaps the check button for the start
 * button; any other sign shows a newest-version notice. Start publishes an upgrade command over
 * MqttService and switches to the progress layout. The onUpgrade callback then drives that layout:
 * "downloading" moves the ring and percentage, and "installing" shows success. The service is
 * bound in onCreate and unbound in onDestroy.
 */
package com.brarilor.app.air.activity.detail;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.BaseActivity;
import com.brarilor.app.air.device.MqttService;
import com.brarilor.app.air.device.Snow;
import com.brarilor.app.air.manager.DeviceManager;
import com.brarilor.app.air.view.CircleProgressView;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.MqttCommands;
import unnamed.ToastHelper;

public class SnowUpdateActivity extends BaseActivity {
    /**
     * layout1 holds the version check views and layout2 the progress views; the start button hides
     * the first and shows the second.
     */
    RelativeLayout layout1;
    RelativeLayout layout2;
    Button checkButton;
    Button checkingButton;
    Button startButton;
    Button retryButton;
    TextView versionNowText;
    TextView versionNowText2;
    TextView findNewVersionText;
    TextView newVersionMsgText;
    RelativeLayout newVersionLayout;

    //下载进度界面
    TextView progressText;
    TextView newestText;
    ImageView arrowImage;
    ImageView successImage;
    ImageView failImage;

    CircleProgressView progressView;
    Snow snow;
    /**
     * Taken from the device's cached data or, failing that, the "version" extra; it stays null if
     * both are missing.
     */
    String currentVersion;
    MqttService mqttService;
    private ServiceConnection serviceConnection;
    /**
     * These four fields are only filled by a check reply with upgrade_sign "1", which is also the
     * only path that shows the start button that sends them.
     */
    String appUrl;
    String fileMd5;
    String newVersion;
    String description;


    /**
     * Shared by the check made on creation and the check button.
     */
    ApiClient.ResponseCallback updateCallback=new ApiClient.ResponseCallback(){
        @Override
        public void onSuccess(JSONObject jb){
            Log.e("Msg",jb.toString());
            try{
                // A non-zero code changes nothing on screen and shows no toast.
                if(jb.getInt("code")==0){
                    // upgrade_sign is compared as the string "1"; any other value, such as "0",
                    // shows the newest-version text instead.
                    if(jb.getJSONObject("result").getString("upgrade_sign").equals("1")){
                        newVersion=jb.getJSONObject("result").getString("version");
                        description=jb.getJSONObject("result").getString("desc");
                        appUrl=jb.getJSONObject("result").getString("app_url");
                        fileMd5=jb.getJSONObject("result").getString("file_md5");
                        findNewVersionText.setText(getString(R.string.find_new_version)+jb.getJSONObject("result").getString("version"));
                        newVersionMsgText.setText(jb.getJSONObject("result").getString("desc"));
                        newVersionLayout.setVisibility(View.VISIBLE);
                        checkButton.setVisibility(View.GONE);
                        startButton.setVisibility(View.VISIBLE);
                    }else{
                        newestText.setVisibility(View.VISIBLE);
                    }
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
        @Override
        public void onFailure(int code,Object message){
            // Shown for any transport failure, whatever the code.
            new ToastHelper(getApplicationContext(),getString(R.string.check_update_failed)).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snow_update);
        String snowId=getIntent().getStringExtra("snow_id");
        // A null or empty id skips the lookup, leaving snow and currentVersion null.
        if(snowId!=null&&!snowId.equals("")){
            snow=DeviceManager.getInstance().getSnowById(snowId);
            // The version compared against is the last one cached in the device's data; before any
            // data it is the one the device answered on the settings screen.
            currentVersion=snow.data!=null?snow.data.version:getIntent().getStringExtra("version");
        }
        serviceConnection=new ServiceConnection(){
            @Override
            public void onServiceConnected(ComponentName name,IBinder binder){
                mqttService=((MqttService.MqttBinder)binder).getService();
                // On this screen only the upgrade callback reacts; the version, data and battery
                // callbacks are left empty.
                mqttService.setListener(new MqttService.MqttListener(){
                    @Override
                    public void onDeviceVersion(final String ver,String status){}

                    @Override
                    public void onDataChange(JSONObject jb){}

                    @Override
                    public void onBatteryStatus(int state,int level,String connectType){}
                    @Override
                    public void onUpgrade(final String status,final int progress){
                        // Any status other than "downloading" or "installing" is only logged.
                        Log.e("OtaUpgrade",status+"--"+progress);
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run(){

                                if(status.equals("downloading")){
                                    // Progress is shown as a percentage, so a progress of 42 gives
                                    // the updating text followed by "42%".
                                    progressView.setProgress(progress);
                                    progressText.setText(getString(R.string.updating)+progress+"%");
                                }else if(status.equals("installing")){
                                    // "installing" counts as success: the arrow and ring are
                                    // hidden, the success image is shown, and the text changes to
                                    // the success string.
                                    successImage.setVisibility(View.VISIBLE);
                                    arrowImage.setVisibility(View.GONE);
                                    progressView.setVisibility(View.GONE);
                                    progressText.setText(R.string.update_success);
                                }
                            }
                        });
                    }
                });
            };
            @Override
            public void onServiceDisconnected(ComponentName name){

            }
        };
        Intent bindIntent=new Intent(this.getApplicationContext(),MqttService.class);
        // mqttService stays null until the connection callback runs.
        bindService(bindIntent,serviceConnection,BIND_AUTO_CREATE);
        layout1=findViewById(R.id.update_layout1);
        layout2=findViewById(R.id.update_layout2);
        checkButton=findViewById(R.id.update_check_btn);
        checkingButton=findViewById(R.id.update_checking);
        startButton=findViewById(R.id.update_start_btn);
        retryButton=findViewById(R.id.update_retry_btn);
        arrowImage=findViewById(R.id.arrow_img);
        successImage=findViewById(R.id.update_success_img);
        failImage=findViewById(R.id.update_fail_img);

        versionNowText=findViewById(R.id.update_version_now);
        versionNowText2=findViewById(R.id.update_version_now2);
        findNewVersionText=findViewById(R.id.update_find_new_version_tv);
        newVersionLayout=findViewById(R.id.update_find_new_layout);
        newVersionMsgText=findViewById(R.id.new_version_msg);

        progressText=findViewById(R.id.update_progress_tv);
        newestText=findViewById(R.id.update_newest_tv);
        // Both version labels get the same prefix and version; with no known version they keep
        // their layout text.
        if(currentVersion!=null){
            versionNowText.setText(getString(R.string.version_now)+currentVersion);
            versionNowText2.setText(getString(R.string.version_now)+currentVersion);
        }
        // The check starts before progressView is looked up, which is fine because updateCallback
        // uses none of the progress views.
        apiClient.checkUpgrade(currentVersion,"release",snow.getId(),updateCallback);
        //圆环展示进度
        progressView=findViewById(R.id.circle_progress);
        // The ring starts empty and its own text is off, because progressText shows the percentage
        // instead.
        progressView.setProgress(0);
        progressView.setTextEnabled(false);
        progressView.setStartAngle(-90);
        checkButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                apiClient.checkUpgrade(currentVersion,"release",snow.getId(),updateCallback);
            }
        });
        startButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The upgrade command carries the URL, MD5, version and description from the last
                // successful check and is addressed by the device id.
                mqttService.publish(MqttCommands.upgradeRequest(appUrl,fileMd5,newVersion,description),snow.getId());
                layout1.setVisibility(View.GONE);
                layout2.setVisibility(View.VISIBLE);

            }
        });
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Unbinds unconditionally, since onCreate always creates and binds the connection.
        unbindService(serviceConnection);
    }

}
