/*
 * Runs the settings screen: it shows the logged-in user name, the current environment and the app
 * version, and sends row taps to screens for sorting, units, air standards, Q&A and environment
 * switching. During onCreate it reads saved state from the User and PhoneManager singletons,
 * starts a background update check that shows or hides an indicator, and sets a click handler on
 * every row. A broadcast receiver updates the login row when a "login" broadcast arrives. The
 * logout dialog clears both singletons and asks the server to unregister the phone. Downloads go
 * through downloadAndInstall, whose callbacks drive the update row's progress display, share the
 * updating flag with that row's click handler and finally open the package installer.
 */
package com.brarilor.app.air.activity.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.BaseActivity;
import com.brarilor.app.air.manager.PhoneManager;
import com.brarilor.app.air.manager.User;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppInfo;
import unnamed.ApkDownloader;
import unnamed.ApiClient;
import unnamed.ToastHelper;

/**
 * Each row registers its own anonymous listener in onCreate rather than going through this class's
 * onClick method.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Singleton fetched in onCreate. Its user name decides whether the login row shows the
     * logged-in state and whether a tap on that row logs out or starts login.
     */
    User user;
    TextView userNameText;
    TextView loginText;
    TextView appUpdateText;
    TextView appUpdateProgressText;
    TextView versionText;
    TextView envNowText;

    ImageView appUpdateLoadingImage;
    ImageView appUpdateImage;
    ImageView appUpdateIcon;

    RelativeLayout loginLayout;
    RelativeLayout sortLayout;
    RelativeLayout unitLayout;
    RelativeLayout standardLayout;
    RelativeLayout appUpdateLayout;
    LinearLayout envLayout;
    RelativeLayout questionLayout;

    /**
     * Created in onCreate and used only when the user confirms logout.
     */
    IWXAPI wxApi;
    /**
     * Holds the saved environment choice and the show-environment flag that the version-tap
     * gesture sets.
     */
    PhoneManager phoneManager;
    long[] clickTimes = null; // 用于统计点击版本的次数，进入本地环境切换;
    boolean envShown = false; // 是否显示环境切换
    String pendingUrl = null;

    boolean updating = false; // 正在升级App

    @Override
    @SuppressLint("StringFormatMatches")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        user = User.getInstance(getApplicationContext());
        phoneManager = PhoneManager.getInstance(this);

        userNameText = findViewById(R.id.user_name);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);

        // A caller can open this screen with update=true and a url extra to start a download at
        // once. Without the flag, the url extra is ignored.
        Intent intent = getIntent();
        boolean update = intent.getBooleanExtra("update", false);
        String url = intent.getStringExtra("url");
        if (update)
            downloadAndInstall(url);

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity.
        IntentFilter loginFilter = new IntentFilter();
        loginFilter.addAction("login");
        registerReceiver(loginReceiver, loginFilter);

        loginLayout = findViewById(R.id.set_login_layout);
        sortLayout = findViewById(R.id.set_sort_layout);
        appUpdateProgressText = findViewById(R.id.app_update_progress_tv);
        appUpdateImage = findViewById(R.id.app_update_img);
        appUpdateLoadingImage = findViewById(R.id.app_update_loading);

        loginText = findViewById(R.id.set_login_tv);
        appUpdateIcon = findViewById(R.id.app_update_icon);
        appUpdateText = findViewById(R.id.app_update_tv);
        versionText = findViewById(R.id.app_version_1);
        envLayout = findViewById(R.id.set_env_layout);
        envNowText = findViewById(R.id.env_now_tv);
        // Recomputed in onActivityResult as well, because the environment switch screen may change
        // the saved environment.
        envNowText.setText(phoneManager.getIsReleaseEnv() ? "Release" : "Debug");
        // The version label is filled from the string resource's format with the version name
        // first and the version code second.
        versionText.setText(String.format(getString(R.string.app_version_1), AppInfo.getVersionName(), AppInfo.getVersionCode()));
        // Saved flag: once the hidden tap gesture reveals the environment row, the row stays
        // visible on later visits.
        envShown = PhoneManager.getInstance(getApplicationContext()).isShowEnv();
        if (envShown) {
            envLayout.setVisibility(View.VISIBLE);
        } else {
            envLayout.setVisibility(View.GONE);
        }

        // Only a non-null, non-empty user name counts as logged in. The login row's tap handler
        // below uses the same test.
        if (user != null && user.getUserName() != null && !user.getUserName().equals("")) {
            userNameText.setText(user.getUserName());
            loginText.setText(getString(R.string.login_already));
        }

        // Quiet check on entry: it only shows or hides the update indicator and never opens a
        // dialog.
        apiClient.checkUpdate(AppInfo.getVersionCode(), "release", new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                int code = 0;
                String appUrl = null;
                try {
                    code = response.getInt("code");
                    appUrl = response.getJSONObject("data").getString("app_url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If parsing throws before app_url is read, appUrl stays null, so the indicator is
                // hidden rather than shown for a partly parsed reply.
                if (code == 0 && appUrl != null) {
                    appUpdateIcon.setVisibility(View.VISIBLE);
                } else {
                    appUpdateIcon.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int code, Object err) {

            }
        });


        envLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, EnvSwitchActivity.class);
                // The result code is not checked; onActivityResult refreshes the environment label
                // for every returning request.
                startActivityForResult(intent, 267391269);
            }
        });

        versionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the times of the last five taps, oldest first. Each tap shifts the array
                // left by one slot and stores the new time at the end.
                if (clickTimes == null)
                    clickTimes = new long[5];
                System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
                clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();
                // Passes when the oldest of the five stored taps is within 1000 ms of now, meaning
                // five taps in one second. Example: taps at 10000, 10200, 10400, 10600 and 10800
                // ms give 10800 - 10000 = 800, which passes. Unfilled slots hold 0, so with fewer
                // than five taps the difference is the whole uptime and fails once the device has
                // been up for over a second.
                if (SystemClock.uptimeMillis() - clickTimes[0] <= 1000) {
                    // Dropping the array means a second trigger needs five fresh taps, not just
                    // one more.
                    clickTimes = null;
                    if (envShown) {
                        new ToastHelper(getApplicationContext(), getString(R.string.environment_switch)).show();
                    } else {
                        envLayout.setVisibility(View.VISIBLE);
                        envShown = true;
                        // Saved so that onCreate shows the row on later visits.
                        phoneManager.setShowEnv(envShown);
                        new ToastHelper(getApplicationContext(), getString(R.string.environment_switch)).show();
                    }
                }
            }
        });


        sortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, SortDeviceActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        });

        loginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user != null && user.getUserName() != null && !user.getUserName().equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                    builder.setTitle(getString(R.string.check_to_unregister));
                    builder.setMessage(String.format(getString(R.string.exit_wechat_text1), user.getUserName()));
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            wxApi.registerApp("YOUR_WECHAT_APP_ID");
                            // Local state is cleared before the server call, so the screen shows
                            // logged out even if unregistering fails.
                            userNameText.setText("");
                            loginText.setText(R.string.login);
                            phoneManager.logout();
                            user.logout();
                            try {
                                // Only a successful reply sends the "unregister" broadcast, with
                                // an empty result. An error is only logged, so no broadcast goes
                                // out in that case.
                                apiClient.unregisterPhone(new ApiClient.ResponseCallback() {
                                    @Override
                                    public void onSuccess(JSONObject response) {
                                        try {
                                            Log.e("PhoneId-HTTP",response.getJSONObject("data").getString("phoneid"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        sendResultBroadcast("unregister", "");
                                    }
                                    @Override
                                    public void onError(int code, Object err) {
                                        Log.e("code",code+" -err:"+err);
                                    }
                                });
                            }catch (Exception e){
                                // Catches exceptions thrown while the request is being issued. The
                                // dialog is still dismissed afterwards.
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else {
                    AppInfo.startLogin(v.getContext());
                }
            }
        });

        questionLayout = findViewById(R.id.question);
        questionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, QAActivity.class);
                intent.putExtra("type", 2);
                startActivity(intent);
            }
        });

        unitLayout = findViewById(R.id.unit_layout);
        unitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, UnitActivity.class);
                startActivityForResult(intent, 1044484);
            }
        });

        standardLayout = findViewById(R.id.standard_layout);
        standardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, AirStandardActivity.class);
                startActivityForResult(intent, 1044483);
            }
        });

        appUpdateLayout = findViewById(R.id.app_update);
        appUpdateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a download is running, so repeated taps cannot start a
                // second download.
                if (!updating) {
                    // Same endpoint as the quiet check in onCreate, but this reply also reads
                    // version and build for the dialog text.
                    apiClient.checkUpdate(AppInfo.getVersionCode(), "release", new ApiClient.ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Log.e("AppUpdate", response.toString());
                            int code = 0;
                            String appUrl = null, version = null, build = null;
                            try {
                                code = response.getInt("code");
                                appUrl = response.getJSONObject("data").getString("app_url");
                                version = response.getJSONObject("data").getString("version");
                                build = response.getJSONObject("data").getString("build");
                                String desc = response.getJSONObject("data").getString("desc");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The dialog appears only for code 0 with a download URL. The same
                            // test drives the indicator on entry.
                            if (code == 0 && appUrl != null) {
                                //弹出dialog
                                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert_Self);
                                builder.setTitle(R.string.find_new_version_title);
                                builder.setMessage(String.format(getString(R.string.app_update_dialog_msg1), version, build));
                                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                // Copied into a local that is never reassigned, so the button
                                // listener can capture it. appUrl itself is reassigned above and
                                // cannot be captured.
                                String url = appUrl;
                                builder.setPositiveButton(getString(R.string.app_update_now), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        downloadAndInstall(url);
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }
                        }

                        @Override
                        public void onError(int code, Object err) {
                            // Code 1002 shows the already-newest toast; every other error does
                            // nothing.
                            if (code == 1002) {
                                new ToastHelper(getApplicationContext(), getString(R.string.newest_version)).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Reacts only to the "login" action and shows its "result" extra as the user name.
     * sendResultBroadcast writes the same extra key.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("login")) {
                String result = intent.getStringExtra("result");
                userNameText.setText(result);
                loginText.setText(R.string.login_already);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(loginReceiver);
    }

    private void sendResultBroadcast(String action, String result) {
        // Implicit broadcast, so the action string alone selects receivers. This activity's own
        // receiver reacts only to "login", so an "unregister" broadcast does not change this
        // screen.
        Intent intent = new Intent(action);
        intent.putExtra("result", result);
        sendBroadcast(intent);
    }

    public void downloadAndInstall(String url) {
        // Downloads into the apk folder under the app's external files directory. The success
        // callback looks in that same folder for the file to install.
        ApkDownloader.getInstance().download(url, getApplicationContext().getExternalFilesDir("").getAbsolutePath() + "/apk/",
                new ApkDownloader.DownloadCallback() {
                    @Override
                    public void onSuccess(String message) {
                        // Cleared before the installer opens, so the update row accepts taps
                        // again.
                        updating = false;
                        appUpdateLoadingImage.clearAnimation();
                        appUpdateLoadingImage.setVisibility(View.GONE);
                        appUpdateText.setText(getString(R.string.check_app_new_version));
                        appUpdateProgressText.setText("");

                        // The path is built from the download folder and a string resource name,
                        // not from the callback's message.
                        File file = new File(getApplicationContext().getExternalFilesDir("").getAbsolutePath(), "/apk/" + getResources().getString(R.string.brarilor_apk));
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Uri apkUri = FileProvider.getUriForFile(SettingActivity.this, "com.brarilor.app.air.fileprovider", file);
                            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        } else {
                            install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                        }
                        startActivity(install);
                        new ToastHelper(getApplicationContext(), getString(R.string.download_success)).show();
                    }

                    @Override
                    public void onProgress(int progress) {
                        // Runs on every progress report. The updating check below lets only the
                        // first report start the spinner; later reports only update the
                        // percentage.
                        appUpdateImage.setVisibility(View.GONE);
                        appUpdateIcon.setVisibility(View.GONE);
                        if (!updating) {
                            appUpdateText.setText(R.string.downloading);
                            appUpdateLoadingImage.setVisibility(View.VISIBLE);
                            Animation animation = AnimationUtils.loadAnimation(SettingActivity.this, R.anim.rotate_anim);
                            LinearInterpolator linearInterpolator = new LinearInterpolator();
                            // The loaded rotation is set to a one-second linear cycle, whatever
                            // duration and interpolator the resource defines.
                            animation.setDuration(1000);
                            animation.setInterpolator(linearInterpolator);
                            appUpdateLoadingImage.setAnimation(animation);
                            animation.startNow();
                        }
                        updating = true;
                        // Example: a report of 42 shows "42%" next to the spinning image.
                        appUpdateProgressText.setText(progress + "%");
                    }

                    @Override
                    public void onFailure() {
                        // Returns the row to its idle state and shows the static image again, so
                        // the user can retry.
                        updating = false;
                        appUpdateText.setText(getString(R.string.check_app_new_version));
                        appUpdateLoadingImage.setVisibility(View.GONE);
                        appUpdateImage.setVisibility(View.VISIBLE);
                        appUpdateProgressText.setText("");
                        new ToastHelper(getApplicationContext(), getString(R.string.download_failed)).show();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every returning request, including the unit and standard screens, because the
        // label is read straight from PhoneManager each time.
        envNowText.setText(phoneManager.getIsReleaseEnv() ? "Release" : "Debug");
    }

    @Override
    public void onClick(View v) {

    }
}
