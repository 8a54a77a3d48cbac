/*
 * Handles broadcasts from a push service: every intent first has its action and extras logged
 * through bundleToString, and then the action string selects one branch. Registration,
 * notification, rich-push and connection actions are only logged. A custom message is also passed
 * to processMessage and then shown as a short Toast. bundleToString turns the extras into readable
 * text, expanding a JSON extra into one line for each of its keys.
 */
package com.brarilor.app.air.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without extras is still handled by the branches that don't read them; any
        // exception is caught and logged here.
        try {
            Bundle bundle = intent.getExtras();
            Log.d("CustomReceiver", "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + bundleToString(bundle));

            // The string literal comes first in each comparison, so an intent with a null action
            // falls through to the final else branch rather than throwing.
            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                Log.d("CustomReceiver", "[MyReceiver] 接收Registration Id : " + bundle.getString("cn.jpush.android.REGISTRATION_ID"));

            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                Log.d("CustomReceiver", "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));

                processMessage(context, bundle);
                // The Toast shows the same message text that was logged above, and it appears only
                // after processMessage returns.
                Toast.makeText(context,"JPush自定义消息："+bundle.getString("cn.jpush.android.MESSAGE"),Toast.LENGTH_SHORT).show();

            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                Log.d("CustomReceiver", "[MyReceiver] 接收到推送下来的通知");
                // Bundle.getInt gives 0 when the key is absent, so a notification without an id
                // logs 0.
                int notificationId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                Log.d("CustomReceiver", "[MyReceiver] 接收到推送下来的通知的ID: " + notificationId);

            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                Log.d("CustomReceiver", "[MyReceiver] 用户点击打开了通知");

            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                Log.d("CustomReceiver", "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

            } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                // The flag is read from the intent with a default of false, so a missing extra
                // logs false instead of failing.
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                Log.w("CustomReceiver", "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
            } else {
                Log.d("CustomReceiver", "[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e){
            Log.e("CustomReceiver", "[MyReceiver] onReceive failed - " + intent.getAction(), e);
        }

    }

    private void processMessage(Context context, Bundle bundle) {
    }

    /**
     * Builds one "\nkey:..., value:..." line per extra, in the bundle's own key order, so the text
     * starts with a newline or is empty for an empty or missing bundle.
     */
    private static String bundleToString(Bundle bundle) {
        if (bundle == null) return "";
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            // The notification id and the connection flag are read with typed getters because they
            // hold an int and a boolean; every other key is read as a string.
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if(key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals("cn.jpush.android.EXTRA")) {
                // An empty or missing JSON extra adds no line at all; only an info log records it.
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    Log.i("CustomReceiver", "This message has no Extra data");
                    continue;
                }

                try {
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it =  json.keys();

                    // Each top-level JSON key gets its own line under the extra's key. For
                    // example, the extra {"a":1} adds a line ending in "value: [a - 1]".
                    while (it.hasNext()) {
                        String myKey = it.next();
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " +json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    // The parse fails in the JSONObject constructor, before any key is read, so
                    // malformed JSON adds no lines.
                    Log.e("CustomReceiver", "Get message extra JSON error!");
                }
            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }
}
