/*
 * Runs the main device screen: a pull-to-refresh list of the phone's devices and weather cities,
 * kept current from three sources. The first is HTTP calls on apiClient for the device list, Snow
 * heartbeats, local weather and the version check. The second is MqttService pushes, which arrive
 * through the MqttListener methods. The third is Bluetooth LE advertisements from GooseService
 * scans, which are parsed and decrypted here. Every update goes into the shared DeviceManager
 * singleton, and reloadDevices then hands its combined list to the adapter. onCreate binds both
 * services, wires the views and the broadcast receiver, and calls reloadAll once a phone id
 * exists; onResume restarts scanning and fetches heartbeats; onDestroy undoes the bindings, the
 * receiver and the 30-second rescan loop.
 */
package com.brarilor.app.air.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.setting.SettingActivity;
import com.brarilor.app.air.device.City;
import com.brarilor.app.air.device.Goose;
import com.brarilor.app.air.device.MqttService;
import com.brarilor.app.air.device.Snow;
import com.brarilor.app.air.manager.DeviceManager;
import com.brarilor.app.air.manager.PhoneManager;
import com.brarilor.app.air.manager.User;
import com.brarilor.app.air.view.CircularProgressView;
import com.brarilor.testgooseble.GooseService;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnMultiPurposeListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DeviceListAdapter;
import unnamed.AppInfo;
import unnamed.ContextHolder;
import unnamed.ChartUtils;
import unnamed.ApiClient;
import unnamed.LocationHelper;
import unnamed.ToastHelper;
import unnamed.AddDeviceDialog;
import unnamed.BleUtils;

/**
 * Implementing the permission result callback routes location permission answers for
 * LocationHelper.REQUEST_CODE into onRequestPermissionsResult, and implementing MqttListener lets
 * the bound MqttService push readings into onDataChange and onBatteryStatus.
 */
public class MainActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, MqttService.MqttListener {
    ListView listView;
    LinearLayout headerLayout;
    SmartRefreshLayout refreshLayout;
    DeviceListAdapter listAdapter;
    TextView footerHint;
    TextView buyText;
    ImageView titleShadow;
    View bigIconLayout;
    ImageView titleUpdateIcon;
    /**
     * Set to true by updateHeaderState when the list is empty and to false once the first row has
     * scrolled out of view; it is left unchanged while the first row is still visible.
     */
    boolean atTop = true;
    PhoneManager phoneManager;
    DeviceManager deviceManager;
    User user;
    ImageView bigIconImage;
    CircularProgressView bigRefreshView, smallRefreshView;
    boolean headerRefreshing = false;
    private View loginButton;
    private View settingButton;
    private View titleText;
    private ImageView titleIcon;

    GooseService gooseService;
    String standard;
    /**
     * Holds the key most recently derived from an advertised MAC in gooseScanCallback; every
     * encrypted advertisement overwrites it.
     */
    byte[] key;
    boolean loading = false;
    private ServiceConnection mqttConnection;
    MqttService mqttService;

    /**
     * Becomes true after the first location callback, even when that callback delivered no
     * location.
     */
    boolean locationReady = false;

    /**
     * Built during construction on the main thread, so the runnables it posts also run on the main
     * thread.
     */
    final Handler handler = new Handler();
    /**
     * Restarts the BLE scan every 30 seconds: it stops and starts the scan, then re-posts itself.
     * onCreate posts the first run and onDestroy removes it, which is what ends the loop; while
     * the service is unbound it only re-posts.
     */
    Runnable periodicRefresh = new Runnable() {
        @Override
        public void run() {
            if (gooseService != null) {
                gooseService.stopScan();
                gooseService.startScan();
            }
            handler.postDelayed(this, 30000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Created before the bindService call below, which needs a non-null connection;
        // gooseConnection is a field set at construction and is already available. MQTT callbacks
        // only reach this activity once onServiceConnected has attached the listener.
        mqttConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                mqttService = ((MqttService.MqttBinder) iBinder).getService();
                mqttService.setListener(MainActivity.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mqttService = null;
                Log.e("connERROR", "Error");
            }
        };


        // Both bindings use BIND_AUTO_CREATE and connect asynchronously, which is why every later
        // use of gooseService and mqttService first checks for null.
        bindService(new Intent(this, GooseService.class), gooseConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, MqttService.class), mqttConnection, Context.BIND_AUTO_CREATE);


        titleText = findViewById(R.id.maintop_title_text);
        titleIcon = findViewById(R.id.maintop_title_icon);
        titleUpdateIcon = findViewById(R.id.title_update_icon);
        loginButton = findViewById(R.id.maintop_login);
        settingButton = findViewById(R.id.maintop_setting);

        refreshLayout = findViewById(R.id.main_refresh_layout);
        listView = findViewById(R.id.main_list_view);
        bigIconImage = findViewById(R.id.big_icon_img);
        bigRefreshView = findViewById(R.id.big_icon_refresh_view);
        smallRefreshView = findViewById(R.id.small_refresh_view);
        bigIconLayout = findViewById(R.id.big_icon_layout);
        titleShadow = findViewById(R.id.title_main_shadow);
        buyText = findViewById(R.id.buy_tv);

        refreshLayout.setRefreshHeader(new MaterialHeader(this));
        refreshLayout.setEnableRefresh(true);
        refreshLayout.finishRefresh(1000);
        refreshLayout.setEnableOverScrollDrag(true);
        // Load-more is off, so the footer callbacks in the listener below never do anything.
        refreshLayout.setEnableLoadMore(false);

        handler.postDelayed(periodicRefresh, 30000);

        refreshLayout.setOnMultiPurposeListener(new OnMultiPurposeListener() {
            @Override
            public void onHeaderMoving(RefreshHeader header, boolean isDragging, float percent, int offset, int headerHeight, int maxDragHeight) {
            }

            @Override
            public void onHeaderReleased(RefreshHeader header, int headerHeight, int maxDragHeight) {
            }

            // A pull on the header starts a full refresh: the server device list, a fresh BLE scan
            // and the MQTT listener attached again. refreshCallback calls finishRefresh whether
            // the fetch succeeds or fails, so the header animation always ends and onHeaderFinish
            // runs.
            @Override
            public void onHeaderStartAnimator(RefreshHeader header, int headerHeight, int maxDragHeight) {
                apiClient.fetchMyDevices(refreshCallback);

                if (gooseService != null) {
                    gooseService.stopScan();
                    gooseService.startScan();
                }
                if (mqttService != null) {
                    mqttService.setListener(MainActivity.this);
                }
            }

            @Override
            public void onHeaderFinish(RefreshHeader header, boolean success) {
                // Shows the big icon again and stops the large progress view once the header
                // animation has ended.
                bigIconLayout.setVisibility(View.VISIBLE);
                bigRefreshView.stopAnimation();
                bigRefreshView.setVisibility(View.GONE);
                headerRefreshing = false;
            }

            @Override
            public void onFooterMoving(RefreshFooter footer, boolean isDragging, float percent, int offset, int footerHeight, int maxDragHeight) {

            }

            @Override
            public void onFooterReleased(RefreshFooter footer, int footerHeight, int maxDragHeight) {

            }

            @Override
            public void onFooterStartAnimator(RefreshFooter footer, int footerHeight, int maxDragHeight) {

            }

            @Override
            public void onFooterFinish(RefreshFooter footer, boolean success) {

            }

            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {

            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {

            }

            @Override
            public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {

            }
        });

        phoneManager = PhoneManager.getInstance(this);
        deviceManager = DeviceManager.getInstance();
        user = User.getInstance(this);
        Log.e("JpushId", phoneManager.getJPushId());

        // Intent data here carries a share code that this device list should accept.
        Uri uri = this.getIntent().getData();
        if (uri!=null){
            Log.e("uri",uri.toString());
            String code;
            if (uri.toString().contains("name=")) {
                // For "...?code=ab12&name=z", indexOf("code=")+5 points at "a" and
                // indexOf("&name") ends the substring, giving "ab12". Without "name=" the code
                // runs to the end, so "...?code=ab12" also gives "ab12".
                code = uri.toString().substring(uri.toString().indexOf("code=")+5,uri.toString().indexOf("&name"));
            } else {
                code = uri.toString().substring(uri.toString().indexOf("code=")+5);
            }
            // A logged-in user accepts the share straight away and refetches devices on success; a
            // failure is ignored. Otherwise a dialog offers the login screen, and the extracted
            // code is not kept.
            if (user.isLoggedIn()){
                apiClient.acceptShare(code, new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        apiClient.fetchMyDevices(refreshCallback);
                    }
                    @Override
                    public void onFailure(int code, Object message) {

                    }
                });
            } else {
                AlertDialog.Builder builder=new AlertDialog.Builder(this);
                builder.setTitle(R.string.accept_need_login);
                builder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(getString(R.string.login),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppInfo.openLogin(MainActivity.this);
                        dialog.dismiss();
                    }
                });
                builder.show();
            }

        }

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });

        // The clickable span covers the whole string and updateDrawState gives it the buy colour.
        // The LinkMovementMethod set below is what passes taps on the span through to onClick.
        SpannableString spanStr = new SpannableString(getString(R.string.buy_now));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Uri uri = Uri.parse("https://store.example");
                Intent it = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(it);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.buy_color));
            }
        };

        spanStr.setSpan(clickableSpan, 0, spanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        buyText.append(spanStr);
        buyText.setMovementMethod(LinkMovementMethod.getInstance());


        // Header and footer views are added before setAdapter, which older Android versions
        // require. This header is counted by getHeaderViewsCount in updateHeaderState and
        // updateGooseView.
        headerLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.list_header, null, false);
        listView.addHeaderView(headerLayout);
        // The version check result arrives in versionCheckCallback, which may show an update
        // dialog.
        apiClient.checkUpdate(AppInfo.getVersionName(), "release", versionCheckCallback);

        // The footer holds the add button, which opens AddDeviceDialog, and a hint that
        // updateHeaderState shows only while the list is empty.
        View view = LayoutInflater.from(this).inflate(R.layout.list_footer, null, false);
        View addBtn = view.findViewById(R.id.footer_add_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddDeviceDialog dialog = new AddDeviceDialog(MainActivity.this);
                dialog.show();
            }
        });
        footerHint = view.findViewById(R.id.footer_add_hint);
        listView.addFooterView(view);
        listAdapter = new DeviceListAdapter(this);
        listView.setAdapter(listAdapter);
        listView.setVerticalScrollBarEnabled(false);
        // Each scroll event re-evaluates the title bar, the shadow and the big icon fade.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {}
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateHeaderState();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppInfo.openLogin(view.getContext());
            }
        });

        // Seven actions are registered, but actionReceiver acts only on PhoneId, AddCity, login
        // and unregister. The receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("AddCity");
        filter.addAction("AddSnow");
        filter.addAction("DeviceId");
        filter.addAction("login");
        filter.addAction("unregister");
        filter.addAction("DeviceList");
        filter.addAction("PhoneId");
        registerReceiver(actionReceiver, filter);

        try {
            // Devices are loaded only once a phone id exists. Without one, an id is requested and
            // reloadAll runs only when the response code is 0; a failed request only shows a toast
            // with the HTTP code. The outer catch covers exceptions thrown while starting the
            // request.
            if (!phoneManager.hasPhoneId()) {
                /// getphoneid
                apiClient.requestPhoneId(new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        try {
                            if (jsonObject.getInt("code") == 0) {
                                Log.e("PhoneId-HTTP", jsonObject.getJSONObject("data").getString("phoneid"));
                                reloadAll();
                            }

                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int code, Object message) {
                        new ToastHelper(MainActivity.this, "init error " + code).show();
                    }
                });
            } else {
                reloadAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the manager's current list at once, then asks the server, where refreshCallback
     * reloads the list again on success, and then loads weather.
     */
    private void reloadAll() {
        reloadDevices();
        apiClient.fetchMyDevices(refreshCallback);
        loadWeather();
    }

    /**
     * The location is requested only when the local-weather setting is on; otherwise the server is
     * still asked for weather, with no location.
     */
    private void loadWeather() {
        if (phoneManager.isShowLocalWeather()) {
            requestLocation();
        } else {
            fetchLocalWeather(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the callback stops the 30-second rescan loop for this destroyed activity.
        handler.removeCallbacks(periodicRefresh);
        // unbindService throws IllegalArgumentException for a connection that is not bound, so
        // each unbind is wrapped and a failure is ignored.
        try {
            unbindService(mqttConnection);
        } catch (Exception e) {

        }

        try {
            unbindService(gooseConnection);
        } catch (Exception e) {

        }

        if (actionReceiver != null) {
            unregisterReceiver(actionReceiver);
        }

        // Scanning is stopped and the service released after the receiver is gone; if the service
        // never connected, this step is skipped.
        if (gooseService != null) {
            gooseService.stopScan();
            gooseService.release();
        }
    }

    @Override
    public void onResume() {
        standard = phoneManager.getStandard();
        super.onResume();
        updateHeaderState();

        // If the service is already connected, each resume sets it up again with the scan callback
        // and restarts scanning; before the connection arrives, gooseConnection does the same
        // setup itself.
        if (gooseService != null) {
            gooseService.init(getApplicationContext(), gooseScanCallback);
            gooseService.startScan();
        }
        if (!AppInfo.isNetworkAvailable(getApplicationContext())) {
            new ToastHelper(getApplicationContext(), getString(R.string.no_network)).show();
        }
        // The list is rebuilt from the manager first, then fetchHeartbeat requests the latest Snow
        // readings from the server.
        reloadDevices();
        if (mqttService != null) {
            mqttService.setListener(MainActivity.this);
        }
        fetchHeartbeat();
    }

    /**
     * Switches between an empty layout and a list layout based on the adapter count, and while the
     * first row is visible it cross-fades the title shadow against the big icon.
     */
    private void updateHeaderState() {
        if (listAdapter.getCount() > 0) {
            footerHint.setVisibility(View.GONE);
            buyText.setVisibility(View.GONE);
            headerLayout.setPadding(
                0,
                0,
                0,
                AppInfo.dpToPx(this, 30));
            // When the first row after the header is visible, its distance y from the list top
            // drives a fade over 200 px. For y = 50, alpha = 1 - 50/200 = 0.75, so the shadow
            // shows at 0.75 and the big icon at 0.25. For y of 200 or more, alpha stays 0 and the
            // big icon shows fully; for y of 0 or less, alpha is 1 and the compact title shows.
            if (listView.getFirstVisiblePosition() == 0) {
                View view = listView.getChildAt(0 + listView.getHeaderViewsCount());
                // Right after a data change the row may not be laid out yet; the method returns
                // and the next scroll event tries again.
                if (view == null) {
                    return;
                }
                int itemLocation[] = new int[2];
                view.getLocationInWindow(itemLocation);
                int listLocation[] = new int[2];
                listView.getLocationInWindow(listLocation);
                int y = itemLocation[1] - listLocation[1];
                float alpha = 0;

                if (y > 0) {
                    if (y < 200) {
                        alpha = 1 - (float)y / 200;
                    }
                    titleText.setVisibility(View.GONE);
                    titleIcon.setVisibility(View.GONE);
                    if (user.isLoggedIn()) {
                        loginButton.setVisibility(View.GONE);
                    } else {
                        loginButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    alpha = 1;
                    titleText.setVisibility(View.VISIBLE);
                    titleIcon.setVisibility(View.VISIBLE);
                    loginButton.setVisibility(View.GONE);
                }
                titleShadow.setAlpha(alpha);
                bigIconLayout.setAlpha(1 - alpha);
            } else {
                titleText.setVisibility(View.VISIBLE);
                titleIcon.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.GONE);
                titleShadow.setAlpha(1f);
                bigIconLayout.setAlpha(0);
                atTop = false;
            }
        } else {
            // Empty list: the big icon layout is hidden, the add hint and buy link appear, and the
            // login button shows only for a logged-out user.
            titleShadow.setAlpha(0);
            bigIconLayout.setAlpha(1);
            bigIconLayout.setVisibility(View.GONE);
            atTop = true;
            titleText.setVisibility(View.GONE);
            titleIcon.setVisibility(View.GONE);
            if (user.isLoggedIn()) {
                loginButton.setVisibility(View.GONE);
            } else {
                loginButton.setVisibility(View.VISIBLE);
            }
            footerHint.setVisibility(View.VISIBLE);
            buyText.setVisibility(View.VISIBLE);

            Display display = getWindowManager().getDefaultDisplay();
            Point outSize = new Point();
            display.getSize(outSize);
            // The bottom padding pushes the footer to about a third of the screen height: on a
            // 1920-pixel-tall display it is 640 px minus 40 dp converted to pixels.
            headerLayout.setPadding(
                0,
                0,
                0,
                outSize.y / 3 - AppInfo.dpToPx(this, 40));
        }
    }

    @Override
    protected boolean hasTopPadding() {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the manager's current list, including MQTT, BLE and heartbeat changes made while
        // the screen was visible, each time the screen is left.
        deviceManager.saveCurrentList();
    }

    @Override
    public void onDataChange(JSONObject data) {
        // The message is expected as {"id": device id, "data": {"data": {...}}}. The inner object
        // is parsed as Snow data and stored under that id, and malformed JSON is only logged.
        // runOnUiThread makes the adapter refresh run on the main thread, whatever thread delivers
        // the message.
        if (data != null) {
            try {
                Snow.SnowData snowData = ChartUtils.parseSnowData(data.getJSONObject("data").getJSONObject("data"));
                String deviceid = data.getString("id");
                deviceManager.setNewSnowData(deviceid, snowData);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listAdapter.notifyDataSetChanged();
                    }
                });
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    @Override
    public void onBatteryStatus(int battery, int status, String deviceid) {
        // Battery and status are stored only in DeviceManager; the list shows them at its next
        // adapter refresh.
        deviceManager.setNewSnowData(deviceid, status, battery);
    }

    @Override
    public void onDeviceVersion(String deviceid, String version) {

    }

    @Override
    public void onUpgrade(String deviceid, int percent) {

    }

    /**
     * Joins the ids of every Snow device with commas: Snow devices with ids "a" and "c" around a
     * Goose give "a,c". No request is sent when there are no Snow devices.
     */
    private void fetchHeartbeat() {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        List<Integer> indexList = new ArrayList<>();
        for (int i = 0; i < deviceManager.getDeviceList().size(); i++) {
            if (deviceManager.getDevice(i) instanceof Snow) {
                if (!first)                     { builder.append(","); }
                builder.append(deviceManager.getDevice(i).getId());
                indexList.add(i);
                first = false;
            }
        }
        if (builder.length() > 0) {
            apiClient.fetchHeartBeat(builder.toString(), new ApiClient.ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            Log.e("HeartBeat", jsonObject.toString());
                            try {
                                // Each element of the "data" array is parsed and stored under its
                                // own "id". A JSONException stops the loop, but the list is still
                                // saved and reloaded below.
                                JSONArray devices = jsonObject.optJSONArray("data");
                                if (devices != null && devices.length() != 0) {
                                    for (int j = 0; j < devices.length(); j++) {
                                        Snow.SnowData snowData = ChartUtils.parseSnowData(devices.getJSONObject(j));
                                        deviceManager.setNewSnowData(devices.getJSONObject(j).optString("id"), snowData);
                                    }
                                }
                            } catch (JSONException je) {
                                je.printStackTrace();
                            }
                            deviceManager.saveCurrentList();
                            reloadDevices();
                        }
                        @Override
                        public void onFailure(int code, Object message) {
                            new ToastHelper(ContextHolder.getContext(), "Http Error: code " + code).show();
                        }
                    });
        }
    }

    /**
     * After DeviceManager reloads, the adapter gets its combined list of devices, cities and the
     * located city; most update paths end here or in notifyDataSetChanged.
     */
    private void reloadDevices() {
        DeviceManager.getInstance().reload();
        listAdapter.setData(DeviceManager.getInstance().allDevicesAndCitiesIncludeLocated());
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each fine or coarse location entry in the result is handled on its own, so with both
        // present loadWeather or reloadAll can run twice. On denial the setting is turned off, the
        // answer is recorded, and reloadAll fetches weather without a location.
        if (requestCode == LocationHelper.REQUEST_CODE) {
            for (int i = 0; i < grantResults.length; i++) {
                if ("android.permission.ACCESS_FINE_LOCATION".equals(permissions[i]) || "android.permission.ACCESS_COARSE_LOCATION".equals(permissions[i])) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        phoneManager.setShowLocalWeather(true);
                        loadWeather();
                    } else {
                        phoneManager.setShowLocalWeather(false);
                        phoneManager.userAnsweredLocation();
                        reloadAll();
                    }
                }
            }
        }
        // Requests tagged with requestTag are cancelled after every permission result, whatever
        // the request code.
        try {
            apiClient.cancelRequest(ApiClient.ResponseCallback.requestTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * index points into getDeviceList, while the ListView shows allDevicesAndCitiesIncludeLocated
     * after the header views. So the row position is the header count plus the device's index in
     * that combined list. With one header and the device at combined index 2, the row is position
     * 3, and notifyDataSetChanged runs only if 3 lies between the first and last visible
     * positions.
     */
    private void updateGooseView(Goose.GooseData data, int index, ListView listView) {
        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();

        if (deviceManager.getDevice(index) instanceof Goose && data != null) {
            ((Goose)deviceManager.getDevice(index)).setValue(data);
        }

        int position = listView.getHeaderViewsCount() + deviceManager.allDevicesAndCitiesIncludeLocated().indexOf(deviceManager.getDevice(index));
        if (position >= firstVisible && position <= lastVisible) {
            listAdapter.notifyDataSetChanged();
        }
    }

    private void requestLocation() {
        Log.e("location", "getloacation");
        // LocationHelper may deliver a null location; it is passed on unchanged, and
        // fetchLocalWeather then turns the local-weather setting off.
        LocationHelper.requestLocation(this, new LocationHelper.LocationCallback() {
            @Override
            public void onLocation(Location location) {
                if (location != null) Log.d("LocationNow", "latitude:" + location.getLatitude() + "--longitude:" + location.getLongitude());
                fetchLocalWeather(location);
                locationReady = true;
            }
        });
    }

    private void fetchLocalWeather(Location location) {
        // With no location, the local-weather setting is switched off before the request, so later
        // loadWeather calls stop asking for a location until a permission grant turns it back on.
        if (location == null) {
            phoneManager.setShowLocalWeather(false);
        }
        apiClient.fetchLocationWeather(location, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.d("location weather", jsonObject.toString());
                JSONObject data = jsonObject.optJSONObject("data");
                if (data != null) {
                    // On success the returned card is parsed as a City, its cityId is saved in
                    // PhoneManager and it becomes the located city; a failure still reloads the
                    // list.
                    City city = deviceManager.parseOneCard(data, City.class);
                    if (city != null) {
                        phoneManager.setCityId(city.cityId);
                        deviceManager.setLocationCity(city);
                        reloadDevices();
                    }
                }
            }
            @Override
            public void onFailure(int code, Object message) {
                reloadDevices();
            }
        });
    }

    /**
     * Shared by pull-to-refresh, startup, accepted shares and the broadcast receiver. On success
     * it rebuilds the list, attaches the MQTT listener again and reloads weather. Both outcomes
     * call finishRefresh, so the pull-to-refresh header never keeps spinning.
     */
    ApiClient.ResponseCallback refreshCallback = new ApiClient.ResponseCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) {
            reloadDevices();
            if (mqttService != null) {
                mqttService.setListener(MainActivity.this);
            }
            loadWeather();
            Log.e("MyDevices", jsonObject.toString());
            refreshLayout.finishRefresh();
        }
        @Override
        public void onFailure(int code, Object message) {
            refreshLayout.finishRefresh();
        }
    };

    ApiClient.ResponseCallback versionCheckCallback = new ApiClient.ResponseCallback() {
        @Override
        public void onSuccess(final JSONObject jsonObject) {
            int code = 0;
            String appUrl = null;
            String version = null;
            String build = null;
            // Fields are read in order; if a lookup throws, the later ones stay at their defaults,
            // and the dialog appears only when code is 0 and app_url was read.
            try {
                code = jsonObject.getInt("code");
                appUrl = jsonObject.getJSONObject("data").getString("app_url");
                version = jsonObject.getJSONObject("data").getString("version");
                build = jsonObject.getJSONObject("data").getString("build");
                jsonObject.getJSONObject("data").getString("desc");
            } catch (JSONException je) {
                je.printStackTrace();
            }
            if (code == 0 && appUrl != null) {
                titleUpdateIcon.setVisibility(View.VISIBLE);
                AlertDialog.Builder builder= new AlertDialog.Builder(MainActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert_Self);
                builder.setTitle(R.string.find_new_version_title);
                builder.setMessage(String.format(getString(R.string.app_update_dialog_msg1), version, build));

                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Copied into a local that is never reassigned, because the anonymous listener may
                // only capture effectively final variables and appUrl is reassigned above.
                String finalAppUrl = appUrl;
                builder.setPositiveButton(getString(R.string.app_update_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                        intent.putExtra("update", true);
                        intent.putExtra("url", finalAppUrl);
                        MainActivity.this.startActivity(intent);
                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        }
        @Override
        public void onFailure(int code, Object message) {

        }
    };


    GooseService.ScanListener gooseScanCallback = new GooseService.ScanListener() {
        @Override
        public void onScanResult(BluetoothDevice device, int rssi, ScanResult result) {
            // Only advertisements whose device name equals "goose", ignoring case, are parsed.
            if (device.getName() != null && device.getName().equalsIgnoreCase("goose")) {
                // The scan record is hex-encoded at two characters per byte, so offsets from the
                // "f9ff" marker count characters. The one-byte frame control sits at +4..+6, the
                // six-byte MAC at +8..+20 and the 16-byte payload at +20..+52. A marker at index
                // 10 gives the frame at 14–16, the MAC at 18–30 and the payload at 30–62.
                String manufacturer_data = BleUtils.bytesToHex(result.getScanRecord().getBytes());
                String frame_control = manufacturer_data.substring(manufacturer_data.indexOf("f9ff") + 4, manufacturer_data.indexOf("f9ff") + 6);
                String encrypted_data = manufacturer_data.substring(manufacturer_data.indexOf("f9ff") + 20, manufacturer_data.indexOf("f9ff") + 52);
                String mac_in_service = manufacturer_data.substring(manufacturer_data.indexOf("f9ff") + 8, manufacturer_data.indexOf("f9ff") + 20);

                //小端模式
                byte[] frameBytes = BleUtils.hexToBytes(frame_control);
                // Single characters of the bit string from byteToBits act as flags: index 7 marks
                // encryption, index 6 the advertisement type, and indexes 2–3 the MAC type.
                String frameBits = BleUtils.byteToBits(frameBytes[0]);
                String encryption_indicator = frameBits.substring(7, 8);
                String advtyp_indicator = frameBits.substring(6, 7);
                String mac_type_indicator = frameBits.substring(2, 4);

                // unencrypted advertisements are read as received
                String decrypted_data = manufacturer_data;
                // With the encryption flag "1", the key is derived from the advertised MAC and the
                // payload decrypted; if decryption throws, the advertisement is dropped.
                // Unencrypted records are searched as the full hex string.
                if (encryption_indicator.equalsIgnoreCase("1")) {
                    key = BleUtils.macToKey(mac_in_service);
                    try {
                        decrypted_data = BleUtils.decrypt(encrypted_data, key);
                    }catch (Exception e){
                        e.printStackTrace();
                        return;
                    }
                }
                // The readings follow the "0104" marker as four bytes in this order: PM2.5 low,
                // PM2.5 high, PM10 low, PM10 high.
                String pm25_low= decrypted_data.substring(decrypted_data.indexOf("0104") + 4, decrypted_data.indexOf("0104") + 6);
                String pm25_high= decrypted_data.substring(decrypted_data.indexOf("0104") + 6, decrypted_data.indexOf("0104") + 8);
                String pm10_low= decrypted_data.substring(decrypted_data.indexOf("0104") + 8, decrypted_data.indexOf("0104") + 10);
                String pm10_high= decrypted_data.substring(decrypted_data.indexOf("0104") + 10, decrypted_data.indexOf("0104") + 12);

                // The high byte goes before the low one so the hex string reads most significant
                // first: low "2c" and high "01" give "012c".
                int pm25 = BleUtils.hexToInt(pm25_high+pm25_low);
                int pm10 = BleUtils.hexToInt(pm10_high+pm10_low);
                // Every Goose whose mac equals the advertised MAC text, ignoring case, gets a
                // reading stamped with the current time. The reading is stored with the encryption
                // flag and the BluetoothDevice, and the row is refreshed if it is visible. A match
                // needs mac stored as those same 12 hex characters without separators.
                for(int i=0;i<deviceManager.getDeviceList().size();i++) {
                    if (deviceManager.getDeviceList().get(i) instanceof Goose) {
                        if (mac_in_service.equalsIgnoreCase(((Goose)deviceManager.getDeviceList().get(i)).mac)) {
                            Goose.GooseData data = new Goose.GooseData(pm25, pm10, AppInfo.currentTime());
                            deviceManager.setNewGooseData(mac_in_service, encryption_indicator, data, device);
                            updateGooseView(data, i, listView);
                        }
                    }
                }
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {

        }

        @Override
        public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {

        }

        @Override
        public void onStateChanged(int newState) {

        }
    };

    /**
     * Set during construction, so it exists before onCreate binds. On connect it sets up the
     * service with the app context and scan callback and starts scanning at once. On disconnect it
     * nulls the field, so later calls skip the service.
     */
    private ServiceConnection gooseConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d("GoooseService", "Connected!!");
            gooseService = ((GooseService.GooseBinder) iBinder).getService();
            gooseService.init(getApplicationContext(), gooseScanCallback);
            gooseService.setScanListener(gooseScanCallback);
            gooseService.startScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            gooseService = null;
        }
    };

    // 定义广播接收器
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        // Every handled broadcast refetches the server device list through refreshCallback. login
        // and unregister also redo the header, because the login button depends on the login
        // state.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("PhoneId")) {
                    apiClient.fetchMyDevices(refreshCallback);
                    Log.e("PhoneId-http", phoneManager.getPhoneId());
                } else if (action.equals("AddCity")) {
                    apiClient.fetchMyDevices(refreshCallback);
                } else if (action.equals("login")) {
                    apiClient.fetchMyDevices(refreshCallback);
                    updateHeaderState();
                } else if (action.equals("unregister")) {
                    updateHeaderState();
                    apiClient.fetchMyDevices(refreshCallback);
                }
            }
        }
    };
}
