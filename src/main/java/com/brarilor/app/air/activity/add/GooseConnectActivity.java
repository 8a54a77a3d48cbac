/*
 * Scans for a BLE peripheral named "goose", reads flag bits and a six-byte identifier from its
 * scan record, connects, then runs a write-and-reply exchange through GooseService in which each
 * notification prefix decides the next write. The identifier serves as the device id sent to the
 * server and, through BleUtils.macToBytes, as the key for encrypted payloads. When the final
 * success prefix arrives, the activity disconnects, asks the server for the pair id and passes it
 * to SetNameActivity. It finishes itself once that activity returns RESULT_OK.
 */
package com.brarilor.app.air.activity.add;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.BaseActivity;
import com.brarilor.app.air.activity.detail.SetNameActivity;
import com.brarilor.testgooseble.GooseService;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.BleUtils;
import unnamed.ToastHelper;

public class GooseConnectActivity extends BaseActivity {
    BluetoothAdapter bluetoothAdapter;
    BluetoothDevice device;
    RelativeLayout addingLayout;

    /**
     * Created with the activity, so onCreate only has to init it with serviceListener; init must
     * come before startScan.
     */
    GooseService gooseService = new GooseService();
    /**
     * Set from the advertised flags on every matching scan result and read by every later decrypt
     * and write.
     */
    boolean encrypted;
    /**
     * Guards the one-time bind-and-sync start so that repeated "0508" notifications don't send it
     * again.
     */
    boolean syncSent;
    boolean paired =  false;
    /**
     * Derived from the advertised identifier; it is null until a pairable device is found, and the
     * notification handler uses it for decrypt and every write.
     */
    byte[] key;
    String deviceId;

    GooseService.Callback serviceListener  = new GooseService.Callback() {
        @Override
        public void onScanResult(final BluetoothDevice device, final int rssi, final ScanResult result) {
            if (device.getName() != null && device.getName().equalsIgnoreCase("goose")) {
                // Every field is cut from the hex text at fixed character offsets after the first
                // "f9ff", two hex characters per byte, so +4..+6 is one byte and +8..+20 is six
                // bytes; for example, if "f9ff" starts at index 10, the flag byte is characters
                // 14–15 and the identifier is characters 18–29.
                String scanRecordHex = BleUtils.bytesToHex(result.getScanRecord().getBytes());
                String productId = scanRecordHex.substring(scanRecordHex.indexOf("f9ff") + 4, scanRecordHex.indexOf("f9ff") + 6);
                // The flag byte becomes a binary string, and both flags below are read from its
                // last two characters.
                String flagBits = BleUtils.byteToBinary(BleUtils.hexToBytes(productId)[0]);
                String deviceMac = scanRecordHex.substring(scanRecordHex.indexOf("f9ff") + 8, scanRecordHex.indexOf("f9ff") + 20);
                String keyRandom = scanRecordHex.substring(scanRecordHex.indexOf("f9ff") + 6, scanRecordHex.indexOf("f9ff") + 8);
                deviceId = scanRecordHex.substring(scanRecordHex.indexOf("f9ff") + 8, scanRecordHex.indexOf("f9ff") + 20);
                Log.d("search..", "result:" + result.toString() + "---" + scanRecordHex + "---" + flagBits);
                // The last character is the encryption flag and the second-to-last is the pairable
                // flag; a device whose pairable flag is not "1" is skipped and scanning goes on.
                String eflag = flagBits.substring(7, 8);
                String pflag = flagBits.substring(6, 7);
                encrypted = eflag.equalsIgnoreCase("1");
                if (pflag.equalsIgnoreCase("1")) {
                    GooseConnectActivity.this.device = device;
                    // Scanning stops before connecting so no further results overwrite device,
                    // key, encrypted or deviceId during the exchange.
                    gooseService.stopScan();
                    gooseService.connect(device);
                    key = BleUtils.macToBytes(deviceMac);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addingLayout.setVisibility(View.VISIBLE);
                        }
                    });

                }
            }
        }

        @Override
        public void onConnectionStateChange(int state) {
            // The work is posted with runOnUiThread so the toast and scan restart run on the main
            // thread, whatever thread delivers the callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        new ToastHelper(getApplicationContext(), getString(R.string.connect_success)).show();
                    } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                        new ToastHelper(getApplicationContext(), getString(R.string.connect_failed)).show();
                        // A disconnect restarts scanning, which sends the flow back to discovery.
                        gooseService.startScan();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            String s = null;
            if (encrypted)
            {
                // In encrypted mode the first four hex characters (two bytes) stay clear and only
                // the rest is decrypted with key; if decrypt throws, s stays null and no branch
                // below runs.
                try {
                    s = BleUtils.bytesToHex(characteristic.getValue()).substring(0, 4) +
                            BleUtils.decrypt(BleUtils.bytesToHex(characteristic.getValue()).substring(4), key);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                s = BleUtils.bytesToHex(characteristic.getValue());
            }
            // Replies are matched by hex prefix; success prefixes advance the exchange, and their
            // failure counterparts hide the progress layout and show a toast.
            if (s != null && s.startsWith("04ff0100")) {
                // The token write is delayed one second on a throwaway thread: Looper.prepare
                // gives the new thread a looper so the Handler can be created, and quitting it
                // after the write lets Looper.loop return so the thread ends.
                new Thread() {
                    public void run() {
                        Looper.prepare();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                gooseService.sendToken(key, encrypted);
                                Looper.myLooper().quit();
                            }
                        }, 1000);
                        Looper.loop();
                    }
                }.start();
            } else if (s != null && s.startsWith("04ff0200")) {
                gooseService.sendTime(key,encrypted);
            } else if (s != null && s.startsWith("04ff0900")) {
                // The lookup uses the identifier from the advertisement; onFailure does nothing,
                // so the progress layout stays visible.
                apiClient.queryDevice(deviceId, new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        gooseService.disconnect();
                        // Stays null if the response lacks data.pair_id, and SetNameActivity then
                        // receives a null pairId.
                        String pairId = null;
                        try {
                            pairId = jsonObject.getJSONObject("data").getString("pair_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // "AddCity" is broadcast here before naming and again in onActivityResult
                        // after a successful rename.
                        sendBroadcastAction("AddCity");
                        Intent goSetname = new Intent(GooseConnectActivity.this,SetNameActivity.class);
                        goSetname.putExtra("type","goose");
                        goSetname.putExtra("pairId",pairId);
                        goSetname.putExtra("name",getString(R.string.goose));
                        startActivityForResult(goSetname,1);

                    }

                    @Override
                    public void onFailure(int code, Object message) {

                    }
                });
            } else if (s != null && s.startsWith("04ff0101")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new ToastHelper(getApplicationContext(), "bind failed 04ff0101").show();
                        addingLayout.setVisibility(View.GONE);

                    }
                });
            } else if (s != null && s.startsWith("04ff0201")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new ToastHelper(getApplicationContext(), "Token failed 04ff0201").show();
                        addingLayout.setVisibility(View.GONE);
                    }
                });
            } else if (s != null && s.startsWith("04ff0901")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new ToastHelper(getApplicationContext(), "set time failed 04ff0901").show();
                        addingLayout.setVisibility(View.GONE);
                    }
                });
            } else if (s != null && s.startsWith("0508") && !syncSent) {
                // The first notification starting with "0508" opens the exchange: bind is written,
                // then sync, and syncSent blocks any repeat.
                gooseService.sendBind(key,encrypted);
                gooseService.sync();
                syncSent = true;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goose_connect);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the activity closes at once.
        if (bluetoothAdapter == null) {
            Toast.makeText(getApplication(), getString(R.string.ble_not_support), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // 检查蓝牙是否已打开
        if (!bluetoothAdapter.isEnabled()) {
            // With Bluetooth off, the activity stays open but returns before addingLayout is
            // looked up or the service is initialised, so nothing scans.
            Toast.makeText(getApplication(), getString(R.string.ble_not_open), Toast.LENGTH_SHORT).show();
            return;
        }
        addingLayout = findViewById(R.id.adding_layout);
        gooseService.init(getApplicationContext(), serviceListener);
        gooseService.startScan();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (gooseService != null){
            // Both calls are made so that neither a live link nor a running scan outlives the
            // activity.
            gooseService.disconnect();
            gooseService.stopScan();
        }

    }


    private void sendBroadcastAction(String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one used when SetNameActivity is launched above.
        if (requestCode == 1 && resultCode == RESULT_OK){
            sendBroadcastAction("AddCity");
            finish();
        }
    }
}
