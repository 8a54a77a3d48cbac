/*
 * Shows one Goose temperature and humidity sensor: its live reading, 24-hour and 30-day charts,
 * and comfort advice. It also relays the sensor's stored history to the server over Bluetooth LE.
 * onCreate looks the device up, fills the views from the cached reading, binds GooseService and
 * requests server history into hourlyCallback and dailyCallback. The service connection connects
 * directly or scans, and bleCallback then parses each notification. A "0508" live reading triggers
 * the one-time history count request, each finished history block goes through postHistory to the
 * server, and a successful upload re-requests all four chart series.
 */
package com.brarilor.app.air.activity.detail;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.BaseActivity;
import com.brarilor.app.air.activity.ShareCityImageActivity;
import com.brarilor.app.air.device.DailyValue;
import com.brarilor.app.air.device.Goose;
import com.brarilor.app.air.device.HourlyValue;
import com.brarilor.app.air.manager.DeviceManager;
import com.brarilor.app.air.manager.PhoneManager;
import com.brarilor.app.air.view.AdviceView;
import com.brarilor.app.air.view.ChartItemView;
import com.brarilor.app.air.view.DetailValueView;
import com.brarilor.app.air.view.FreshTime;
import com.brarilor.app.air.view.GroupButton;
import com.brarilor.testgooseble.GooseService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityRegistry;
import unnamed.AppInfo;
import unnamed.ApiClient.ResponseCallback;
import unnamed.ChartUtils;
import unnamed.ToastHelper;
import unnamed.BleUtils;

/**
 * Parsing state is kept in plain fields because the BLE callbacks fire one notification at a time
 * and a history block spans several of them.
 */
public class GooseDetailActivity extends BaseActivity {
    /**
     * Looked up by the "goose_id" extra; when the lookup fails the activity finishes before any of
     * the fields below are set.
     */
    Goose goose;
    BluetoothDevice device;
    /**
     * Starts from the "aes" extra and is overwritten by the flag bit of a matching advertisement.
     * It decides whether non-history notifications are decrypted and is passed along with every
     * command sent.
     */
    boolean encrypted;

    DetailValueView tempDetail;
    DetailValueView humiDetail;
    ChartItemView tempChart;
    ChartItemView humiChart;
    ChartItemView nullChart;

    GroupButton tempGroupBtn;
    GroupButton humiGroupBtn;
    GroupButton rangeGroupBtn;

    RelativeLayout returnLayout;
    RelativeLayout shareLayout;
    RelativeLayout settingLayout;

    FreshTime freshTime;
    TextView title;

    /**
     * Derived from the device mac in onCreate and passed to every authenticated command and to
     * decryption.
     */
    byte[] key;
    GooseService gooseService;
    String mac;
    String version;

    View adviceLine;
    AdviceView advice;

    /**
     * historyNum counts the blocks still to read and is decremented per finished block;
     * historyTime is the start time of the current block, used as the base of every timestamp
     * posted.
     */
    int historyNum;
    int historyCount;
    int historyTime;

    int currentTemp;
    int currentHumi;

    HourlyValue hourlyTemp;
    HourlyValue hourlyHumi;

    /**
     * Tells FeelingActivity whether currentTemp and currentHumi hold a real reading or just their
     * zero defaults.
     */
    boolean hasValue = false;
    /**
     * Ensures only the first "0508" notification sends the history count and firmware reads, so
     * later live readings do not restart the history transfer.
     */
    boolean commandSent = false;

    ArrayList<Goose.GooseData> dataList = new ArrayList<>();

    /**
     * Next slot in tempList and humiList. It is reset to 0 by a "0d" block start and advanced once
     * per six-digit record, including missing ones.
     */
    int valueIndex = 0;
    ArrayList<Float> tempList = new ArrayList<>();
    ArrayList<Float> humiList = new ArrayList<>();

    /**
     * Server chart series, final so the callbacks can refill them in place; each is replaced only
     * by a reply whose first entry has its type.
     */
    final ArrayList<HourlyValue> hourlyTemps = new ArrayList<>();
    final ArrayList<HourlyValue> hourlyHumis = new ArrayList<>();

    final ArrayList<DailyValue> dailyTemps = new ArrayList<>();
    final ArrayList<DailyValue> dailyHumis = new ArrayList<>();

    /**
     * Created while the activity is constructed, so the retry runs on the main thread's looper
     * rather than a BLE thread.
     */
    final Handler handler = new Handler();
    /**
     * Counts the retries of the history count request; it is never reset, so at most five retries
     * happen over the activity's life.
     */
    int retryCount = 0;
    /**
     * Posted 10 s after every notification. Once run, it resends the history count request until
     * five retries have been made, and it is cancelled when a zero count arrives or the activity
     * is destroyed.
     */
    Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (retryCount < 5) {
                gooseService.requestHistoryCount(key, encrypted);
                retryCount++;
            }
        }
    };


    /**
     * The service is only usable from onServiceConnected on; the click handlers and onDestroy
     * check gooseService for null because binding may not have finished.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The callback must be registered before connect or scan starts, so that no connection
            // or scan event is lost.
            gooseService = ((GooseService.LocalBinder) service).getService();
            gooseService.init(getApplicationContext(), bleCallback);
            if (goose.device != null) {
                gooseService.connect(goose.device);
            } else {
                gooseService.scan();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            gooseService = null;
        }
    };

    /**
     * Receives every BLE event from GooseService; the UI work inside it is pushed through
     * runOnUiThread.
     */
    GooseService.BleCallback bleCallback = new GooseService.BleCallback() {
        // Matches an advertisement against this goose and connects to it. For a name "goose"
        // match, the scan record is converted to hex and the "f9ff" marker is located. It needs 52
        // hex digits from the marker on: if the marker is at 10, the string must be at least 62
        // long.
        @Override
        public void onScanResult(BluetoothDevice device, int rssi, ScanResult result) {
            if (device.getName() != null && device.getName().equalsIgnoreCase("goose")) {
                Log.e("GooseDetail", device.getAddress());

                if (result == null || result.getScanRecord() == null || result.getScanRecord().getBytes() == null) {
                    return;
                }
                // Hex digit offsets below are relative to idx: two for the marker, then one byte
                // of flags, one skipped byte, six bytes compared with the stored mac, and sixteen
                // more bytes.
                String hexStr = BleUtils.bytesToHex(result.getScanRecord().getBytes());

                int idx = hexStr.indexOf("f9ff");
                if (idx < 0 || hexStr.length() < idx + 52) {
                    return;
                }
                String hexVer = hexStr.substring(idx + 4, idx + 6);

                String macHex = hexStr.substring(idx + 20, idx + 52);
                String oldMacHex = hexStr.substring(idx + 8, idx + 20);
                byte flags = BleUtils.hexToBytes(hexVer)[0];
                // Takes the eighth character of the bit string from BleUtils.byteToBits; "1" there
                // switches the session to encrypted.
                String bondHex = BleUtils.byteToBits(flags).substring(7, 8);

                // Only an advertisement carrying this goose's stored mac is accepted, so other
                // nearby devices named goose are ignored. Connect is issued before the scan is
                // stopped.
                if (oldMacHex.equalsIgnoreCase(goose.mac)) {
                    encrypted = bondHex.equals("1");
                    gooseService.connect(device);
                    gooseService.stopScan();

                }
            }
        }

        // Runs on the UI thread because it touches views. The cached reading time is shown again
        // on any state change, and the toast appears only on connect.
        @Override
        public void onConnectionStateChange(int state) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        new ToastHelper(getApplicationContext(), getString(R.string.connect_success)).show();
                    }

                    if (goose.data != null) {
                        freshTime.setTime(goose.data.time);
                    }
                }
            });
        }

        // Dispatches each notification by its hex prefix, and the order of the checks matters.
        // "0508" is a live reading, "04ff0200" asks for authentication and "0505" carries the
        // history count. Anything whose second hex digit is d is a history block, and "04ff09"
        // ends the history transfer.
        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            if (characteristic.getValue() == null) {
                return;
            }
            String commandType = BleUtils.bytesToHex(characteristic.getValue());
            if (commandType.length() < 2) {
                return;
            }
            // The second hex digit of the first byte. A d there marks a history block, which
            // arrives unencrypted and so skips decryption below.
            String commandChars = commandType.substring(1, 2);

            // Each notification posts the retry again without cancelling earlier posts, so retries
            // can stack while notifications keep coming.
            handler.postDelayed(retryRunnable, 10000);

            String result;
            // The first two bytes stay in plain hex and only the rest goes to BleUtils.decrypt, so
            // the prefix checks below still see the command header. A failed decrypt drops the
            // notification.
            if (encrypted && !commandChars.equalsIgnoreCase("d")) {
                try {
                    String header = BleUtils.bytesToHex(characteristic.getValue()).substring(0, 4);
                    String content = BleUtils.bytesToHex(characteristic.getValue()).substring(4);
                    String decryptResult = BleUtils.decrypt(content, key);
                    result = header + decryptResult;
                } catch (Exception e) {
                    e.printStackTrace();
                    result = null;
                }
            } else {
                result = BleUtils.bytesToHex(characteristic.getValue());
            }

            if (result == null) {
                return;
            }

            if (!result.startsWith("0508")) {
                Log.d("CharRead", characteristic.getUuid() + "---" + result + "---" + BleUtils.bytesToHex(characteristic.getValue()));
            }

            // Live reading: bytes 2-3 hold the temperature and bytes 4-5 the humidity, each
            // swapped before conversion.
            if (result.startsWith("0508")) {
                // Sends the history count request and the firmware read exactly once, on the first
                // live reading.
                if (commandSent == false) {
                    gooseService.requestHistoryCount(key, encrypted);
                    gooseService.readFirmwareRevision();// its firmware version, for the update screen
                    commandSent = true;
                }

                // Twelve hex digits are the header plus four value bytes; a shorter reading is
                // dropped after the one-time requests have been sent.
                if (result.length() < 12) {
                    return;
                }

                // current temperature and humidity, each as two little-endian bytes
                String temp1 = result.substring(4, 6);
                String temp2 = result.substring(6, 8);
                String humi1 = result.substring(8, 10);
                String humi2 = result.substring(10, 12);
                // For "0508E1004C02", temp2 + temp1 is "00E1" and humi2 + humi1 is "024C",
                // converted by BleUtils.hexToInt.
                int temp = BleUtils.hexToInt(temp2 + temp1);
                int humi = BleUtils.hexToInt(humi2 + humi1);
                // The raw integers are stored with the current time, so the device list shows the
                // new reading too.
                Goose.GooseData data = new Goose.GooseData(temp, humi, AppInfo.currentTime());
                DeviceManager.getInstance().setNewGooseData(mac, null, data, null);

                currentTemp = temp;
                currentHumi = humi;
                hasValue = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Values are read as tenths: a temp of 225 shows 22.5. The progress bars
                        // use that same scaled value, while the level text is given the raw value
                        // times ten.
                        tempDetail.numText.setText(String.valueOf(temp / 10.0F));
                        humiDetail.numText.setText(String.valueOf(humi / 10.0F));

                        freshTime.setTime(AppInfo.currentTime());

                        tempDetail.setProgress(ChartUtils.getProgress(temp / 10.0F, "temp"));
                        humiDetail.setProgress(ChartUtils.getProgress(humi / 10.0F, "humi"));

                        tempDetail.valueText.setText(ChartUtils.getLevelText(temp * 10, "temperature"));
                        humiDetail.valueText.setText(ChartUtils.getLevelText(humi * 10, "humidity"));

                        showAdvice(temp, humi);
                    }
                });
            } else if (result.startsWith("04ff0200")) {
                // Answers the device's authentication request with the mac-derived key and the
                // current encryption flag.
                gooseService.sendAuth(key, encrypted);
            } else if (result.startsWith("0505")) {
                // History count reply: bytes 2-5 are reversed into one number. For "050503000000",
                // the digits join as "00000003", so historyNum is 3.
                if (result.length() < 12) {
                    return;
                }
                String str1 = result.substring(10, 12);
                String str2 = result.substring(8, 10);
                String str3 = result.substring(6, 8);
                String str4 = result.substring(4, 6);
                historyNum = BleUtils.hexToInt(str1 + str2 + str3 + str4);

                // historyCount is built from the same four bytes, so it always equals historyNum.
                String strNum1 = result.substring(10, 12);
                String strNum2 = result.substring(8, 10);
                String strNum3 = result.substring(6, 8);
                String strNum4 = result.substring(4, 6);
                historyCount = BleUtils.hexToInt(strNum1 + strNum2 + strNum3 + strNum4);
                Log.e("historyNum", String.valueOf(historyNum));
                // A positive count starts the block reads; a zero or negative count stops the
                // pending retries, since there is nothing to fetch.
                if (historyNum > 0) {
                    gooseService.readHistory();
                } else {
                    handler.removeCallbacks(retryRunnable);
                }
            } else if (commandChars.equalsIgnoreCase("d")) {
                // Every history notification must have 38 hex digits: a one-byte header followed
                // by 18 data bytes.
                if (result.length() < 38) {
                    return;
                }
                // A "0d" notification opens a block. Bytes 1-4 give its start time in reversed
                // byte order, bytes 5-6 are skipped, and bytes 7-18 hold four records of six hex
                // digits.
                if (result.startsWith("0d")) {
                    valueIndex = 0;
                    tempList.clear();// a block is uploaded once, with its own start time
                    humiList.clear();
                    // For time bytes "10 20 30 40", the joined string is "40302010" before
                    // conversion.
                    String timeStr = result.substring(2, 10);
                    String timeByte0 = timeStr.substring(0, 2);
                    String timeByte1 = timeStr.substring(2, 4);
                    String timeByte2 = timeStr.substring(4, 6);
                    String timeByte3 = timeStr.substring(6, 8);
                    historyTime = BleUtils.hexToInt(timeByte3 + timeByte2 + timeByte1 + timeByte0);

                    String value = result.substring(14, 38);

                    // each record: 3 hex digits temperature followed by 3 hex digits humidity
                    for (int i = 0; i < 4; i++) {
                        // "fff" in the first three digits marks an empty record; the humidity
                        // digits are not parsed in that case.
                        if (!value.substring(i * 6, i * 6 + 3).equalsIgnoreCase("fff")) {
                            float temp = BleUtils.parseTemp(value.substring(i * 6, i * 6 + 3));
                            float humi = BleUtils.parseHumi(value.substring(i * 6 + 3, i * 6 + 6));
                            tempList.add(valueIndex, temp);
                            humiList.add(valueIndex, humi);
                        } else {
                            tempList.add(valueIndex, Float.NaN);// a missed record keeps its slot
                            humiList.add(valueIndex, Float.NaN);
                        }
                        valueIndex++;
                    }
                } else {
                    // Notifications after the opening one carry six records from byte 1 on,
                    // appended after the four from the "0d" notification.
                    String value = result.substring(2, 38);
                    for (int i = 0; i < 6; i++) {
                        if (!value.substring(i * 6, i * 6 + 3).equalsIgnoreCase("fff")) {
                            float temp = BleUtils.parseTemp(value.substring(i * 6, i * 6 + 3));
                            float humi = BleUtils.parseHumi(value.substring(i * 6 + 3, i * 6 + 6));
                            tempList.add(valueIndex, temp);
                            humiList.add(valueIndex, humi);
                        } else {
                            tempList.add(valueIndex, Float.NaN);// a missed record keeps its slot
                            humiList.add(valueIndex, Float.NaN);
                        }
                        valueIndex++;
                    }

                    // A "dd" notification closes the block. Its records are posted with
                    // postHistory and the next block is requested while historyNum is still
                    // positive; historyNum then drops by one.
                    if (result.startsWith("dd")) {
                        if (historyNum > 0) {
                            postHistory();
                            gooseService.readHistory();
                        }

                        // With historyNum 2, the first "dd" posts and reads again and leaves 1;
                        // the second posts, reads and leaves 0.
                        historyNum--;
                    }
                }
            } else if (result.startsWith("04ff09")) {
                // The device's "04ff09" reply is answered with finishHistory, which ends the
                // transfer.
                gooseService.finishHistory();
            }
        }

        // Notifications are enabled only after the firmware version characteristic has been read,
        // so nothing in onCharacteristicChanged arrives before this step.
        @Override
        public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().toString().equals(GooseService.VERSION_UUID)) {
                version = BleUtils.hexToVersion(BleUtils.bytesToHex(characteristic.getValue()));
                Log.e("mVersion", version + "--" + BleUtils.bytesToHex(characteristic.getValue()));
                // The parsed version is kept on the goose object, so screens that are handed this
                // goose can read it.
                gooseService.enableNotification();
                goose.version = version;
            }
        }
    };

    /**
     * Fills the 24-hour charts. One reply is expected per type, so the temp and hum requests each
     * refill only their own list.
     */
    ResponseCallback hourlyCallback = new ResponseCallback() {
        @Override
        public void onSuccess(JSONObject response) {
            Log.d("hoursHistory", response.toString());
            if (response.optInt("code") == 0) {
                try {
                    JSONArray dataArray = response.getJSONArray("data");
                    // Takes at most 25 entries. Values are divided by 100: a stored 2250 charts as
                    // 22.5.
                    int size = dataArray.length() > 25 ? 25 : dataArray.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject value = dataArray.getJSONObject(i);
                        if (value.getString("type").equals("temp")) {
                            if (i == 0) hourlyTemps.clear();// a reply holds one type and replaces only its list
                            double hourTemp = value.optDouble("value") / 100;

                            long totalSeconds = value.optLong("timestamp");
                            String timeStr = ChartUtils.formatTime(totalSeconds);

                            hourlyTemp = new HourlyValue(hourTemp, timeStr, "temperature");
                            hourlyTemps.add(hourlyTemp);
                        } else if (value.getString("type").equals("hum")) {
                            if (i == 0) hourlyHumis.clear();
                            double hourHumi = value.optDouble("value") / 100;

                            long totalSeconds = value.optLong("timestamp");
                            String timeStr = ChartUtils.formatTime(totalSeconds);

                            hourlyHumi = new HourlyValue(hourHumi, timeStr, "humidity");
                            hourlyHumis.add(hourlyHumi);
                        }
                    }

                    // Both charts are redrawn after either reply, so the series that did not
                    // change is drawn again from its previous contents.
                    tempChart.showHourlyChart(hourlyTemps, "temp");
                    humiChart.showHourlyChart(hourlyHumis, "humi");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int requestCode, Object errorInfo) {

        }
    };

    /**
     * Fills the 30-day charts the same way, keeping max, min and the created_at time of up to 30
     * entries per type.
     */
    ResponseCallback dailyCallback = new ResponseCallback() {
        @Override
        public void onSuccess(JSONObject response) {
            Log.d("daysHistory", response.toString());
            if (response.optInt("code") == 0) {
                try {
                    JSONArray dataArray = response.getJSONArray("data");
                    int size = dataArray.length() > 30 ? 30 : dataArray.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject value = dataArray.getJSONObject(i);
                        if (value.getString("type").equals("temp")) {
                            if (i == 0) dailyTemps.clear();// a reply holds one type and replaces only its list
                            // Unlike the hourly values, max and min are passed to DailyValue
                            // unscaled.
                            double maxTemp = value.optDouble("max");
                            double minTemp = value.optDouble("min");
                            long timestamp = value.optLong("created_at");

                            DailyValue temp = new DailyValue(maxTemp, minTemp, timestamp, "temperature");
                            dailyTemps.add(temp);
                        } else if (value.getString("type").equals("hum")) {
                            if (i == 0) dailyHumis.clear();
                            double maxHumi = value.optDouble("max");
                            double minHumi = value.optDouble("min");
                            long timestamp = value.optLong("created_at");

                            DailyValue humi = new DailyValue(maxHumi, minHumi, timestamp, "humidity");
                            dailyHumis.add(humi);
                        }
                    }

                    tempChart.showDailyChart(getApplicationContext(), dailyTemps, "temperature", 30);
                    humiChart.showDailyChart(getApplicationContext(), dailyHumis, "humidity", 30);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int requestCode, Object errorInfo) {

        }
    };

    /**
     * Together these make BaseActivity draw under a transparent status bar with top padding.
     */
    @Override
    protected boolean isTransparentStatusBar() {
        return true;
    }

    @Override
    protected boolean hasTopPadding() {
        return true;
    }

    /**
     * Finishes at once if the goose id is unknown. Otherwise it fills the views from the cached
     * reading, binds GooseService, requests server history and wires the click handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_goose_detail);

        Intent intent = getIntent();
        String goose_id = intent.getStringExtra("goose_id");

        goose = DeviceManager.getInstance().getGooseById(goose_id);

        if (goose == null) {
            this.finish();
            return;
        }

        // device is only forwarded to the settings screen; the connection uses goose.device or a
        // scan instead.
        device = intent.getParcelableExtra("device");
        encrypted = intent.getBooleanExtra("aes", false);

        tempDetail = findViewById(R.id.temp_detail_layout);
        humiDetail = findViewById(R.id.humi_detail_layout);
        tempChart = findViewById(R.id.tempChartItem);
        humiChart = findViewById(R.id.humiChartItem);

        returnLayout = findViewById(R.id.top_chart_return);
        shareLayout = findViewById(R.id.top_chart_share);
        settingLayout = findViewById(R.id.top_chart_setting);

        freshTime = findViewById(R.id.detail_offline_time_tv);
        title = findViewById(R.id.top_chart_title);

        adviceLine = findViewById(R.id.goose_detail_advice_line);
        advice = findViewById(R.id.goose_advice_layout);
        nullChart = findViewById(R.id.nullChartItem);
        rangeGroupBtn = nullChart.getGroupBtn();

        title.setText(goose.name);

        tempDetail.nameText.setText(getString(R.string.temp));
        tempDetail.unitText.setText(PhoneManager.getInstance(this).getTempUnit());

        humiDetail.nameText.setText(getString(R.string.humi));
        humiDetail.unitText.setText("%");

        tempGroupBtn = tempChart.getGroupBtn();
        tempChart.setName(getString(R.string.temp));
        tempChart.setUnit("℃");

        humiGroupBtn = humiChart.getGroupBtn();
        humiChart.setName(getString(R.string.humi));
        humiChart.setUnit("%");

        // The hourly value rows start hidden; they appear once the 24-hour tab is tapped.
        tempChart.getValueLayout().setVisibility(View.INVISIBLE);
        humiChart.getValueLayout().setVisibility(View.INVISIBLE);

        ActivityRegistry.getInstance().add("GooseDetailActivity", this);

        // The cached reading is shown at once with "connecting" in place of its time, until the
        // first live reading replaces it.
        if (goose.data != null) {
            currentTemp = goose.data.temp;
            currentHumi = goose.data.humi;

            hasValue = true;
            freshTime.setText(getString(R.string.connecting));

            tempDetail.numText.setText(goose.data.temp());
            humiDetail.numText.setText(goose.data.humi());

            tempDetail.setProgress(ChartUtils.getProgress(currentTemp / 10.0F, "temp"));
            humiDetail.setProgress(ChartUtils.getProgress(currentHumi / 10.0F, "humi"));

            tempDetail.valueText.setText(ChartUtils.getLevelText(currentTemp * 10, "temperature"));
            humiDetail.valueText.setText(ChartUtils.getLevelText(currentHumi * 10, "humidity"));

            showAdvice(currentTemp, currentHumi);
        } else {
            hasValue = false;
        }

        mac = goose.mac;
        // The key depends only on the mac, so one device always gets the same key.
        key = BleUtils.keyFromMac(mac);
        if (goose.device != null) {

            if (gooseService == null) {
                Intent i = new Intent(getApplicationContext(), GooseService.class);
                bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } else {
            if (gooseService == null) {
                Intent i = new Intent(getApplicationContext(), GooseService.class);
                bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Four separate requests, two per callback; each reply refills only the list of its own
        // type.
        apiClient.getDailyHistory(goose.getId(), "temp", dailyCallback);
        apiClient.getDailyHistory(goose.getId(), "hum", dailyCallback);

        apiClient.getHourlyHistory(goose.getId(), "temp", hourlyCallback);
        apiClient.getHourlyHistory(goose.getId(), "hum", hourlyCallback);

        // Disconnects before leaving so the device is freed for the next connection.
        returnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gooseService != null) {
                    gooseService.disconnect();
                }
                finish();
            }
        });

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GooseDetailActivity.this, ShareCityImageActivity.class);
                intent.putExtra("type", "goose");
                intent.putExtra("goose_id", goose.getId());
                startActivity(intent);
            }
        });

        // The connection is released before the settings screen opens. The request code must match
        // the one checked in onActivityResult.
        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gooseService != null) {
                    gooseService.disconnect();
                }

                Intent i = new Intent(GooseDetailActivity.this, GooseSettingActivity.class);
                i.putExtra("goose", goose);
                i.putExtra("device", device);
                startActivityForResult(i, 267391267);
            }
        });

        // Both detail cards open FeelingActivity with the raw reading times ten; has_value tells
        // it whether those numbers are real.
        tempDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GooseDetailActivity.this, FeelingActivity.class);
                intent.putExtra("has_value", hasValue);
                intent.putExtra("temp", currentTemp * 10f);
                intent.putExtra("humi", currentHumi * 10f);
                startActivity(intent);
            }
        });

        humiDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GooseDetailActivity.this, FeelingActivity.class);
                intent.putExtra("has_value", hasValue);
                intent.putExtra("temp", currentTemp * 10f);
                intent.putExtra("humi", currentHumi * 10f);
                startActivity(intent);
            }
        });

        // Two backgrounds, one per segment, shared by all three group buttons.
        ArrayList<Drawable> groupBgs = new ArrayList<Drawable>();
        groupBgs.add(this.getResources().getDrawable(R.drawable.group_btn_1));
        groupBgs.add(this.getResources().getDrawable(R.drawable.group_btn_3));

        // Both charts start on segment 0, 24 hours, while the value rows were hidden above.
        tempGroupBtn.setItems(groupBgs, 0, getString(R.string.hour24), getString(R.string.day30));
        tempGroupBtn.setTextColor(getResources().getColorStateList(R.color.group_btn_text_color));

        humiGroupBtn.setItems(groupBgs, 0, getString(R.string.hour24), getString(R.string.day30));
        humiGroupBtn.setTextColor(getResources().getColorStateList(R.color.group_btn_text_color));


        // Segment 0 shows the hourly chart and value row, and segment 1 swaps in the daily chart
        // and its value row.
        tempGroupBtn.setOnButtonClickListener(new GroupButton.OnButtonClickListener() {
            @Override
            public void onButtonClick(int position, View view) {
                if (position == 0) {
                    tempChart.getChart().setVisibility(View.VISIBLE);
                    tempChart.getValueLayout().setVisibility(View.VISIBLE);
                    tempChart.getDailyValueLayout().setVisibility(View.GONE);
                    tempChart.getDailyChart().setVisibility(View.GONE);
                } else if (position == 1) {
                    tempChart.getChart().setVisibility(View.GONE);
                    tempChart.getValueLayout().setVisibility(View.GONE);
                    tempChart.getDailyValueLayout().setVisibility(View.VISIBLE);
                    tempChart.getDailyChart().setVisibility(View.VISIBLE);
                }
            }
        });

        humiGroupBtn.setOnButtonClickListener(new GroupButton.OnButtonClickListener() {
            @Override
            public void onButtonClick(int position, View view) {
                if (position == 0) {
                    humiChart.getChart().setVisibility(View.VISIBLE);
                    humiChart.getValueLayout().setVisibility(View.VISIBLE);
                    humiChart.getDailyValueLayout().setVisibility(View.GONE);
                    humiChart.getDailyChart().setVisibility(View.GONE);
                } else if (position == 1) {
                    humiChart.getChart().setVisibility(View.GONE);
                    humiChart.getValueLayout().setVisibility(View.GONE);
                    humiChart.getDailyValueLayout().setVisibility(View.VISIBLE);
                    humiChart.getDailyChart().setVisibility(View.VISIBLE);
                }
            }
        });

        // The buttons of nullChart only get labels; a tap on them changes nothing.
        rangeGroupBtn.setItems(groupBgs, 0, getString(R.string.hour24), getString(R.string.day7));
        rangeGroupBtn.setTextColor(getResources().getColorStateList(R.color.group_btn_text_color));

        rangeGroupBtn.setOnButtonClickListener(new GroupButton.OnButtonClickListener() {
            @Override
            public void onButtonClick(int position, View view) {

            }
        });
    }

    /**
     * The service scan is restarted after disconnecting, so the service keeps scanning once this
     * screen has closed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (gooseService != null) {
            gooseService.disconnect();
            gooseService.scan();
        }
        handler.removeCallbacks(retryRunnable);
        // bindService is only reached when goose was found, so the unbind is skipped in the case
        // where onCreate finished early.
        if (goose != null) {
            unbindService(serviceConnection);
        }
    }

    /**
     * A RESULT_OK carrying a "name" renames the title and the goose and saves the list; result
     * 0xFF closes this screen as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 267391267) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("name")) {
                    String name = data.getStringExtra("name");
                    title.setText(name);
                    goose.setName(name);

                    DeviceManager.getInstance().saveCurrentList();
                }
            } else if (resultCode == 0xFF) {
                finish();
            }
        }
    }

    /**
     * Uploads the records of the current block as temp and hum pairs. Record i is stamped
     * historyTime + 900 * i, so the fourth record is 2700 later than the block start.
     */
    public void postHistory() {
        JSONArray historyDatas = new JSONArray();
        for (int i = 0; i < tempList.size(); i++) {
            // Empty records are skipped without shifting later ones, because the time still comes
            // from the slot index i.
            if (Float.isNaN(tempList.get(i))) continue;
            JSONObject tempObj = new JSONObject();
            JSONObject humiObj = new JSONObject();
            try {
                tempObj.put("type", "temp").put("value", tempList.get(i)).put("timestamp", historyTime + 900 * i);
                humiObj.put("type", "hum").put("value", humiList.get(i)).put("timestamp", historyTime + 900 * i);
                historyDatas.put(tempObj);
                historyDatas.put(humiObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Logs every entry before the upload.
        for (int j = 0; j < historyDatas.length(); j++) {
            try {
                Log.d("PushGooseHistory", historyDatas.get(j).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // After a successful upload all four series are fetched again, so the charts include the
        // new records.
        apiClient.uploadHistory(goose.getId(), historyDatas, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.d("posthistory", response.toString());
                apiClient.getDailyHistory(goose.getId(), "temp", dailyCallback);
                apiClient.getHourlyHistory(goose.getId(), "temp", hourlyCallback);
                apiClient.getDailyHistory(goose.getId(), "hum", dailyCallback);
                apiClient.getHourlyHistory(goose.getId(), "hum", hourlyCallback);
            }

            @Override
            public void onFailure(int requestCode, Object errorInfo) {

            }
        });
    }

    /**
     * ChartUtils.getAdvice receives the raw readings; a null result hides both the advice panel
     * and its divider line.
     */
    public void showAdvice(int valIndoorTemp, int valIndoorRh) {
        ArrayList<String> tips = ChartUtils.getAdvice(valIndoorTemp, valIndoorRh);

        if (tips != null) {
            advice.setVisibility(View.VISIBLE);
            adviceLine.setVisibility(View.VISIBLE);
            advice.setAdvice(tips, "black");
        } else {
            adviceLine.setVisibility(View.GONE);
            advice.setVisibility(View.GONE);
        }
    }
}
