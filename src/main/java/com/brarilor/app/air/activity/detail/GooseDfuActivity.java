/*
 * Runs the firmware update screen for one Goose: it asks the server whether newer firmware exists,
 * downloads the package, and flashes it with the Nordic DFU library. onCreate binds GooseService
 * only when a Bluetooth device was passed in. Once bound, the service gets gooseServiceCallback
 * and is told to connect, and a reported connection enables the start button. The update check
 * fills the version, URL and MD5 fields and starts a DownloadManager download to GooseDfu/DFU.zip.
 * After start is pressed, a scan result from a device named dfutarg whose advertised address
 * matches the bound device triggers an MD5 check of the zip and then DfuServiceInitiator.
 * dfuProgressListener is registered only between onResume and onPause, and it drives the progress
 * ring and the success or failure view.
 */
package com.brarilor.app.air.activity.detail;

import android.app.DownloadManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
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
import com.brarilor.app.air.device.Goose;
import com.brarilor.app.air.manager.DeviceManager;
import com.brarilor.app.air.manager.PhoneManager;
import com.brarilor.app.air.view.CircleProgressView;
import com.brarilor.testgooseble.DfuService;
import com.brarilor.testgooseble.GooseService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.BleUtils;
import unnamed.ToastHelper;

public class GooseDfuActivity extends BaseActivity {
    RelativeLayout updateLayout1, updateLayout2;
    RelativeLayout findNewVersionLayout;
    Button checkButton, checkingButton, startButton, retryButton;

    CircleProgressView progressView;

    TextView versionNowText, versionNow2Text, findNewVersionText, newVersionMsgText, progressText, newestText, brarilorText;

    ImageView arrowImage, successImage, failImage;

    Goose goose;

    /**
     * Filled by checkUpdateListener only when the server reports an update; fileMd5 stays null
     * until then, which makes fileMatchesMd5 refuse to flash.
     */
    String version, description, appUrl, fileMd5, newVersion;

    BluetoothDevice device;

    /**
     * Set on the UI thread when the service reports STATE_CONNECTED. The update check reads it to
     * decide whether to dim and disable the start button, so the button ends up enabled whichever
     * of the two events comes first.
     */
    boolean connected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goose_dfu);
        updateLayout1 = findViewById(R.id.update_layout1);
        updateLayout2 = findViewById(R.id.update_layout2);

        brarilorText = findViewById(R.id.update_brarilor);
        checkButton = findViewById(R.id.update_check_btn);
        checkingButton = findViewById(R.id.update_checking);
        startButton = findViewById(R.id.update_start_btn);
        retryButton = findViewById(R.id.update_retry_btn);
        arrowImage = findViewById(R.id.arrow_img);
        successImage = findViewById(R.id.update_success_img);
        failImage = findViewById(R.id.update_fail_img);
        versionNowText = findViewById(R.id.update_version_now);
        versionNow2Text = findViewById(R.id.update_version_now2);
        findNewVersionText = findViewById(R.id.update_find_new_version_tv);
        findNewVersionLayout = findViewById(R.id.update_find_new_layout);
        newVersionMsgText = findViewById(R.id.new_version_msg);
        progressText = findViewById(R.id.update_progress_tv);
        newestText = findViewById(R.id.update_newest_tv);
        progressView = findViewById(R.id.circle_progress);
        // The ring starts empty with no text and is drawn from the top (-90 degrees); only
        // dfuProgressListener moves it afterwards.
        progressView.setProgress(0f);
        progressView.setTextEnabled(false);
        progressView.setStartAngle(-90f);
        progressView.setCircleColor(getResources().getColor(R.color.actionsheet_blue));
        progressView.setCircleWidth(4f);
        Intent intent = getIntent();
        String goose_id = intent.getStringExtra("goose_id");
        // The goose is looked up by id in DeviceManager, and its version is both shown on screen
        // and sent with every update check.
        goose = DeviceManager.getInstance().getGooseById(goose_id);
        device = intent.getParcelableExtra("device");
        version = goose.version;
        brarilorText.setText(goose.name);
        versionNowText.setText(getString(R.string.update_version_now) + ": " + version);
        // Binding happens only when a device was passed in; onDestroy unbinds under the same
        // condition, so the two checks must stay paired.
        if (gooseService == null && device != null) {
            Log.e("mac", device.getAddress());
            Intent serviceIntent = new Intent(GooseDfuActivity.this, GooseService.class);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Checks for an update as soon as the screen opens; the environment is sent as "release"
        // or "debug" from PhoneManager's setting, and the reply goes to checkUpdateListener, the
        // same as the check button.
        apiClient.checkGooseUpdate(version, PhoneManager.getInstance(getApplicationContext()).getIsReleaseEnv() ? "release" : "debug", goose.getId(), checkUpdateListener);

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apiClient.checkGooseUpdate(version, PhoneManager.getInstance(getApplicationContext()).getIsReleaseEnv() ? "release" : "debug", goose.getId(), checkUpdateListener);
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateLayout1.setVisibility(View.GONE);
                updateLayout2.setVisibility(View.VISIBLE);
                // gooseService is set only after the service connection is established, which is
                // also when the connection that enables this button begins.
                gooseService.startDfu();
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                failImage.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                arrowImage.setVisibility(View.VISIBLE);
                progressText.setText(R.string.updating);
                // Retry puts the failure view back into the in-progress state, then reuses the
                // start button's handler so the same layout switch and startDfu call run again.
                startButton.performClick();
            }
        });

    }


    protected GooseService gooseService;

    /**
     * Once bound, the service gets the application context and gooseServiceCallback before connect
     * is called, so that the connection events reach this activity.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            gooseService = ((GooseService.LocalBinder) service).getService();

            gooseService.initialize(getApplicationContext(), gooseServiceCallback);
            if (device != null) {
                Log.e("mDevice", device.getName() + "--" + device.getAddress());
                gooseService.connect(device);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Receives scan and connection events from GooseService; any view changes made here go through
     * runOnUiThread.
     */
    GooseService.BleCallback gooseServiceCallback = new GooseService.BleCallback() {
        @Override
        public void onScanResult(BluetoothDevice scanDevice, int rssi, ScanResult scanResult) {
            if (scanDevice.getName() != null) {
                // The scan record is turned into hex, and 12 hex characters (6 bytes) are taken
                // starting 8 characters after the first "f9ff". For example, if "f9ff" is at index
                // 10, characters 18 to 29 are used and compared against the bound device's
                // address.
                String recordHex = BleUtils.bytesToHex(scanResult.getScanRecord().getBytes());
                String deviceMac = recordHex.substring(recordHex.indexOf("f9ff") + 8, recordHex.indexOf("f9ff") + 20);
                // A device is a flash target only if it advertises the name dfutarg and its
                // embedded address matches the bound device in either byte order, so other devices
                // nearby are ignored.
                if (scanDevice.getName().equalsIgnoreCase("dfutarg")) {
                    Log.e("dfu", scanDevice.getName() + "--" + scanDevice.getAddress() + "--" + deviceMac + "--" + BleUtils.macToHex(device.getAddress()));
                    if (deviceMac.equalsIgnoreCase(BleUtils.macToHex(device.getAddress())) || deviceMac.equalsIgnoreCase(BleUtils.macToReversedHex(device.getAddress()))) {
                        Log.d("connect", scanDevice.getAddress());
                        // Scanning stops before the checksum check, so a mismatch ends this
                        // attempt without leaving a scan running.
                        gooseService.stopScan();
                        // This must name the same file that checkUpdateListener's DownloadManager
                        // request writes: the external files dir, then GooseDfu/DFU.zip.
                        String zipPath = getApplicationContext().getExternalFilesDir("").getAbsolutePath() + "/GooseDfu/DFU.zip";
                        // Flashing goes ahead only if the zip exists and hashes to the server's
                        // MD5. A missing file, an unfinished download, or no update info all show
                        // the network error toast instead.
                        if (!fileMatchesMd5(zipPath, fileMd5)) {
                            GooseDfuActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new ToastHelper(getApplicationContext(), getString(R.string.net_error)).show();
                                }
                            });
                            return;
                        }
                        // DfuService runs the Nordic DFU against the address found in this scan,
                        // not the original device address, with its progress notification turned
                        // off; progress then reaches dfuProgressListener.
                        final DfuServiceInitiator starter = new DfuServiceInitiator(scanDevice.getAddress())
                                .setDisableNotification(true);
                        starter.setZip(zipPath);
                        starter.start(getApplicationContext(), DfuService.class);
                    }
                }
            }
        }

        @Override
        public void onConnectionStateChange(int connectState) {
            // Only STATE_CONNECTED is acted on; a later disconnection does not disable the start
            // button or clear connected.
            if (connectState == BluetoothProfile.STATE_CONNECTED) {
                GooseDfuActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new ToastHelper(getApplicationContext(), getString(R.string.connect_success)).show();
                        startButton.setAlpha(1f);
                        startButton.setEnabled(true);
                        connected = true;
                    }
                });
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {

        }
    };

    /**
     * Handles the update-check reply. A code of 0 means success, and a result.upgrade_sign of 1
     * means newer firmware exists; any other sign with code 0 only shows the "newest" text.
     */
    ApiClient.ResponseCallback checkUpdateListener = new ApiClient.ResponseCallback() {
        @Override
        public void onSuccess(JSONObject json) {
            Log.d("CheckGooseUpdate", json.toString());
            if (json.optInt("code") == 0) {
                try {
                    if (json.getJSONObject("result").optInt("upgrade_sign") == 1) {
                        newVersion = json.getJSONObject("result").getString("version");
                        description = json.getJSONObject("result").getString("desc");
                        appUrl = json.getJSONObject("result").getString("app_url");
                        fileMd5 = json.getJSONObject("result").getString("file_md5");
                        findNewVersionText.setText(getString(R.string.find_new_version) + json.getJSONObject("result").getString("version"));
                        newVersionMsgText.setText(json.getJSONObject("result").getString("desc"));
                        findNewVersionLayout.setVisibility(View.VISIBLE);
                        checkButton.setVisibility(View.GONE);
                        startButton.setVisibility(View.VISIBLE);
                        // The button is dimmed and disabled until the service reports a
                        // connection; if that has already happened, it keeps the enabled state
                        // that onConnectionStateChange gave it.
                        if (!connected) {
                            startButton.setAlpha(.5f);
                            startButton.setEnabled(false);
                        }
                        // The old zip is removed before downloading so that the file later hashed
                        // and flashed is the new download; this deleteFile takes a full path.
                        deleteFile(getApplicationContext().getExternalFilesDir("").getAbsolutePath() + "/GooseDfu/DFU.zip");
                        //开启一个新的下载任务
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(appUrl));
                        request.setDestinationInExternalFilesDir(getApplicationContext(), "/GooseDfu/", "DFU.zip");
                        DownloadManager downloadManager = (DownloadManager) getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
                        // enqueue returns at once and nothing here waits for the download, so the
                        // MD5 check at flash time is what confirms the download finished.
                        downloadManager.enqueue(request);
                    } else {
                        newestText.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                new ToastHelper(getApplicationContext(), getString(R.string.net_error)).show();
            }
        }

        @Override
        public void onFailure(int code, Object e) {
            new ToastHelper(getApplicationContext(), getString(R.string.check_update_failed)).show();
        }
    };

    /**
     * Hashes the file in 8192-byte chunks, feeding in only the bytes each read returned; a
     * 20000-byte file goes in as 8192, 8192 and 3616. The hex digest is compared
     * case-insensitively with the trimmed expected value. A null expected value, an unreadable
     * file, or a missing MD5 algorithm all give false.
     */
    private boolean fileMatchesMd5(String path, String expectedMd5) {
        if (expectedMd5 == null) {
            return false;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return BleUtils.bytesToHex(digest.digest()).equalsIgnoreCase(expectedMd5.trim());
        } catch (IOException e) {
            return false;
        } catch (NoSuchAlgorithmException e) {
            return false;
        } finally {
            // The stream is closed on every path, including the early returns, and a failure to
            // close is ignored because the result is already decided.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Overrides Context.deleteFile so that the argument is an absolute path rather than a name in
     * the app's private files directory; it returns false when the path is not an existing regular
     * file.
     */
    @Override
    public boolean deleteFile(String path) {
        File file = new File(path);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }


    /**
     * Only the progress, completion, abort and error events change the screen; the other callbacks
     * only log.
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            Log.i("dfu", "onDeviceConnecting");
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            Log.i("dfu", "onDeviceConnected");
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            Log.i("dfu", "onDfuProcessStarting");
        }

        @Override
        public void onDfuProcessStarted(final String deviceAddress) {
            Log.i("dfu", "onDfuProcessStarted");
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            Log.i("dfu", "onEnablingDfuMode");
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            Log.i("dfu", "onProgressChanged" + percent);
            // Passes the library's 0 to 100 percentage straight to the ring, for example 42 for
            // 42%.
            progressView.setProgress(percent);
        }


        @Override
        public void onFirmwareValidating(String deviceAddress) {
            Log.i("dfu", "onFirmwareValidating");
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {

        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {

        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            progressView.setVisibility(View.GONE);
            arrowImage.setVisibility(View.GONE);
            successImage.setVisibility(View.VISIBLE);
            progressText.setText(R.string.dfu_success);
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            // An abort goes through onError with zero codes and no message, so it shows the same
            // failure view and retry button.
            onError(deviceAddress, 0, 0, null);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            progressView.setVisibility(View.GONE);
            arrowImage.setVisibility(View.GONE);
            failImage.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            progressText.setText(R.string.dfu_failed);
        }


    };

    @Override
    protected void onResume() {
        // Events are received only while the activity is in the foreground, since the listener is
        // removed again in onPause.
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);
        super.onResume();
    }

    @Override
    protected void onPause() {
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The service is closed if it was ever bound, and the unbind uses the same device check as
        // the bind in onCreate.
        super.onDestroy();
        if (gooseService != null) {
            gooseService.close();
        }
        if (device != null) {
            unbindService(serviceConnection);
        }
    }
}
