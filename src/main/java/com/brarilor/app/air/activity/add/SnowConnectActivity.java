/*
 * Pairs a device by a numeric code typed on an in-screen keypad; the code field's input type is
 * set to none, so the system keyboard is not used. Three layouts act as steps: layout1 offers code
 * entry, layout2 holds the code field and keypad, and layout3 offers room names. A complete code
 * is checked with the server; on success the returned device_id and pair_id are stored, a bind
 * message is published through the bound MqttService, and layout3 is shown. A room button or the
 * top-bar action names the device through pairAndBroadcast, while the custom button goes to
 * SetNameActivity; either path broadcasts "AddCity" and finishes this activity.
 */
package com.brarilor.app.air.activity.add;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.BaseActivity;
import com.brarilor.app.air.activity.detail.SetNameActivity;
import com.brarilor.app.air.device.MqttService;
import com.brarilor.app.air.manager.PhoneManager;
import com.brarilor.app.air.manager.User;
import com.brarilor.app.air.view.KeyboardLayoutView;
import com.brarilor.app.air.view.VerificationCodeEditText;
import com.brarilor.app.commonview.CommonTopbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ContextHolder;
import unnamed.MessageBuilder;
import unnamed.ToastHelper;
import unnamed.VerificationCodeWatcher;

public class SnowConnectActivity extends BaseActivity {

    Button inputCodeBtn;
    TextView connectStateTv;
    Button livingroomBtn;
    Button workroomBtn;
    Button bedroomBtn;
    Button customBtn;
    VerificationCodeEditText verificationCodeEditText;
    RelativeLayout addLayout1;
    RelativeLayout addLayout2;
    RelativeLayout addLayout3;
    /**
     * Assigned only in onServiceConnected, so it stays null until the bind started in onCreate
     * completes.
     */
    MqttService mqttService;
    String phoneId;
    String deviceId;
    TextView num1Tv, num2Tv, num3Tv;
    User user;
    TextView addCodeErrorTv, addDeviceBuyTv;
    KeyboardLayoutView keyboard;

    private ServiceConnection serviceConnection;
    /**
     * Mirrors the digits typed on the keypad, separately from the field's own text; delete trims
     * both, but a rejected code clears only the field.
     */
    private ArrayList<String> inputDigits = new ArrayList<>();
    /**
     * Filled by a successful code check and sent as is by both naming paths, so it is null before
     * then.
     */
    String pairId;
    /**
     * Index i maps keypad key i to the digit string pushed into inputDigits.
     */
    String[] digits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snow_connect);
        // phoneId is read again after a successful code check, so the value taken here is only the
        // initial one.
        Context context = ContextHolder.getContext();
        phoneId = PhoneManager.getInstance(context).getPhoneId();
        user = User.getInstance(context);


        inputCodeBtn = findViewById(R.id.input_code_btn);

        verificationCodeEditText = findViewById(R.id.vcEditText);
        addLayout1 = findViewById(R.id.add_layout1);
        addLayout2 = findViewById(R.id.add_layout2);
        addLayout3 = findViewById(R.id.add_layout3);
        connectStateTv = findViewById(R.id.connect_state_tv);
        livingroomBtn = findViewById(R.id.livingroom_btn);
        bedroomBtn = findViewById(R.id.bedroom_btn);
        workroomBtn = findViewById(R.id.workroom_btn);
        customBtn = findViewById(R.id.custom_btn);

        num1Tv = findViewById(R.id.num_tv_1);
        num2Tv = findViewById(R.id.num_tv_2);
        num3Tv = findViewById(R.id.num_tv_3);

        keyboard = findViewById(R.id.keyboard);

        addCodeErrorTv = findViewById(R.id.add_code_error_tv);
        addDeviceBuyTv = findViewById(R.id.add_device_buy_tv);
        SpannableString spannableString = new SpannableString(getString(R.string.buy_now));
        // The span covers the whole label; the LinkMovementMethod set below is what routes taps on
        // the TextView to onClick.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("http://www.shop.example");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Set after super so the buy colour replaces the link colour that the base span
                // applies.
                ds.setColor(getResources().getColor(R.color.buy_color));
            }
        };
        spannableString.setSpan(clickableSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        addDeviceBuyTv.append(spannableString);
        addDeviceBuyTv.setMovementMethod(LinkMovementMethod.getInstance());
        //默认为关闭
        addDeviceBuyTv.setVisibility(View.GONE);

        // Order matters: position i in this list must be the key for digit i, because the loop
        // below binds key i to digits[i].
        List<TextView> keyList = new ArrayList<>();
        keyList.add(keyboard.key0);
        keyList.add(keyboard.key1);
        keyList.add(keyboard.key2);
        keyList.add(keyboard.key3);
        keyList.add(keyboard.key4);
        keyList.add(keyboard.key5);
        keyList.add(keyboard.key6);
        keyList.add(keyboard.key7);
        keyList.add(keyboard.key8);
        keyList.add(keyboard.key9);

        addCodeErrorTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // Tapping the underlined error hint returns from code entry to the first step.
        addCodeErrorTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLayout1.setVisibility(View.VISIBLE);
                addLayout2.setVisibility(View.GONE);
            }
        });

        for (int i = 0; i < 10; i++) {
            // Copied into an effectively final local so each listener captures its own index.
            int finalI = i;
            keyList.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Once the list holds CODE_LENGTH digits, the next press clears it and starts
                    // again with the new digit, so it never exceeds CODE_LENGTH; for example, with
                    // the list full, pressing 7 leaves it as ["7"].
                    if (inputDigits.size() < VerificationCodeEditText.CODE_LENGTH) {
                        inputDigits.add(digits[finalI]);
                    } else {
                        inputDigits.clear();
                        inputDigits.add(digits[finalI]);
                    }
                    Log.e("datas", inputDigits.toString() + "---" + verificationCodeEditText.getText().toString().trim() + inputDigits.get(inputDigits.size() - 1));
                    // The field receives its trimmed text plus the digit just added, which is
                    // always the list's last element.
                    verificationCodeEditText.setText(verificationCodeEditText.getText().toString().trim() + inputDigits.get(inputDigits.size() - 1));
                    verificationCodeEditText.setSelection(verificationCodeEditText.getText().length());
                }
            });
        }
        keyboard.deleteKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both removals are guarded, so delete on an empty list or an empty field does
                // nothing.
                if (inputDigits.size() > 0) {
                    inputDigits.remove(inputDigits.size() - 1);
                }
                String verificationCode = verificationCodeEditText.getText().toString().trim();
                if (verificationCode.length() > 0) {
                    verificationCodeEditText.setText(verificationCode.substring(0, verificationCode.length() - 1));
                    verificationCodeEditText.setSelection(verificationCodeEditText.getText().length());
                }
            }
        });
        //设置 vc 不可编辑
        verificationCodeEditText.setInputType(InputType.TYPE_NULL);


        // Kept in a field so onDestroy unbinds the same connection that was bound here.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                new ToastHelper(getApplicationContext(), "MQTT SERVICE DISCONNECTED!!").show();
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mqttService = ((MqttService.MqttBinder) service).getService();
            }
        };

        // BIND_AUTO_CREATE creates the service if it is not running; mqttService is usable only
        // after onServiceConnected has fired.
        this.bindService(new Intent(this, MqttService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        inputCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addLayout1.setVisibility(View.GONE);
                addLayout2.setVisibility(View.VISIBLE);
            }
        });
        // The room buttons sit in layout3, which is shown only after a successful code check, so
        // pairId is set when they are pressed.
        livingroomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pairAndBroadcast("AddCity", getString(R.string.living_room_snow));
            }
        });

        workroomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pairAndBroadcast("AddCity", getString(R.string.office_snow));
            }
        });
        bedroomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pairAndBroadcast("AddCity", getString(R.string.bedroom_snow));
            }
        });
        // The "pass" action names the device with the generic default; it is hidden until the code
        // check succeeds.
        topBar.addAction(getString(R.string.pass), new CommonTopbar.ActionListener() {
            @Override
            public void onItemClick(int position) {
                pairAndBroadcast("AddCity", getString(R.string.snow));
            }
        });
        topBar.hideActions();
        customBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Custom naming passes pairId to SetNameActivity with request code 1, which
                // onActivityResult checks for.
                Intent goSetname = new Intent(SnowConnectActivity.this,SetNameActivity.class);
                goSetname.putExtra("type","snow");
                goSetname.putExtra("pairId",pairId);
                goSetname.putExtra("name",getString(R.string.snow));
                startActivityForResult(goSetname,1);
            }
        });
        //监听 vc 表单数据
        verificationCodeEditText.setOnVerificationCodeChangedListener(new VerificationCodeWatcher.Listener() {
            @Override
            public void onVerificationCodeCompleted(CharSequence s) {
                Log.e("InputCode", s.toString());
                // Runs once the field holds a complete code; on success the server's data object
                // supplies device_id and pair_id.
                apiClient.checkPairCode(s.toString(), new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        Log.d("pair_snow", jsonObject.toString());
                        try {
                            addLayout2.setVisibility(View.GONE);
                            addLayout3.setVisibility(View.VISIBLE);
                            topBar.showActions();
                            phoneId = PhoneManager.getInstance(context).getPhoneId();
                            deviceId = jsonObject.getJSONObject("data").getString("device_id");
                            pairId = jsonObject.getJSONObject("data").getString("pair_id");
                            // The bind message carries the code currently in the field and is
                            // published with deviceId as its target.
                            mqttService.publish(MessageBuilder.buildBindMessage(phoneId, deviceId, "binding", verificationCodeEditText.getText().toString()), deviceId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int state, Object msg) {
                        // A rejected code clears the field so the user can type again, and the
                        // screen stays on layout2.
                        new ToastHelper(getApplicationContext(), getString(R.string.pair_code_error)).show();
                        verificationCodeEditText.getText().clear();
                    }
                });
            }

            @Override
            public void onVerificationCodeChanged(CharSequence s, int start, int before, int count) {

            }
        });


    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the bindService made in onCreate.
        unbindService(serviceConnection);

    }

    /**
     * Saves defaultName as the device's name under the current pairId; only on success is action
     * broadcast and the activity finished, while a failure shows the HTTP code and leaves the room
     * choice on screen.
     */
    private void pairAndBroadcast(final String action, final String defaultName) {
        apiClient.setDeviceName(defaultName, pairId, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Intent intent = new Intent(action);
                sendBroadcast(intent);
                finish();
            }

            @Override
            public void onFailure(int code, Object message) {
                new ToastHelper(getApplicationContext(), "Http Error: code " + code).show();
            }
        });

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the request code used by the custom button; any other result leaves this screen
        // open.
        if (requestCode == 1 && resultCode == RESULT_OK){
            sendBroadcast(new Intent("AddCity"));
            finish();
        }
    }
}
