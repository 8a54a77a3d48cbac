/*
 * Keeps one MQTT client for the app's Snow devices and runs every client call on a single worker
 * thread, so connecting, subscribing, publishing and closing never overlap. The set of subscribed
 * device ids is the shared state: subscribe records an id even while offline, and each new
 * connection subscribes all recorded ids again. Screens bind to get the service, then setListener
 * installs the one listener and subscribes the card list's Snows; publish subscribes the target
 * before sending. Incoming messages are decoded by type on the client's own thread and passed to
 * whichever listener is current when they arrive.
 */
package com.brarilor.app.air.device;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.brarilor.app.air.R;
import com.brarilor.app.air.manager.DeviceManager;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the phone's Snow devices over MQTT (broker: R.string.mqtt_broker_url).
 *
 * Topics, per device id:
 *   snow/<id>/cmd   app -> device, JSON with "type":
 *     {"type":"bind","action":"binding","phone_id":..,"device_id":..,"pair_code":..}
 *     {"type":"version"}
 *     {"type":"upgrade","app_url":..,"md5":..,"version":..,"desc":..}
 *   snow/<id>/msg   device -> app, JSON with "type":
 *     {"type":"data","data":{pm25,tvoc,co2,temp,humi,version},"timestamp":<s>}
 *         -> onDataChange({"id":<id>,"data":<this message>})
 *     {"type":"status","battery":<percent>,"status":<rssi dBm>} -> onBatteryStatus(battery, status, id)
 *     {"type":"version","version":..}                        -> onDeviceVersion(version, id)
 *     {"type":"upgrade","status":"downloading"|"installing"|"failed","progress":<percent>}
 *         -> onUpgrade(status, progress)
 *     {"type":"bind","action":"binding","phone_id":..,"code":0|1} (acknowledgement, logged only)
 * Listener methods are called on the MQTT thread; callers post their UI work themselves.
 */
public class MqttService extends Service {
    private static final String TAG = "MqttService";

    public interface MqttListener {
        void onDataChange(JSONObject data);

        void onBatteryStatus(int battery, int status, String deviceid);

        void onDeviceVersion(String version, String deviceid);

        void onUpgrade(String status, int progress);
    }

    public class MqttBinder extends Binder {
        public MqttService getService() {
            return MqttService.this;
        }
    }

    private final MqttBinder binder = new MqttBinder();
    // All client calls run here in order: connect, subscribe, publish.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Touched only on the worker thread and kept in insertion order, so resubscription follows the
     * order in which ids were first seen.
     */
    private final Set<String> subscribed = new LinkedHashSet<>();
    /**
     * Volatile because it is set from the caller's thread and read on the MQTT thread.
     */
    private volatile MqttListener listener;
    private MqttClient client;

    @Override
    public void onCreate() {
        super.onCreate();
        final String brokerUrl = getString(R.string.mqtt_broker_url);
        // Building and connecting happen on the worker, so any publish or subscribe queued after
        // this waits for it.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    client = new MqttClient(brokerUrl, MqttClient.generateClientId(), new MemoryPersistence());
                    client.setCallback(callback);
                    // A failed connect leaves the client built but unconnected; the next publish
                    // tries again through ensureConnected.
                    ensureConnected();
                } catch (MqttException e) {
                    Log.e(TAG, "connect " + brokerUrl, e);
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The close is queued behind any pending sends, so those still go out before the client is
        // closed.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (client == null) {
                        return;
                    }
                    if (client.isConnected()) {
                        client.disconnect();
                    }
                    client.close();
                } catch (MqttException e) {
                    Log.e(TAG, "close", e);
                }
            }
        });
        // Shutdown lets queued tasks, including the close, finish but refuses new ones, so calls
        // made after destroy are rejected.
        worker.shutdown();
        super.onDestroy();
    }

    /** Sets the one listener (replacing the previous one) and subscribes the Snows of the card list. */
    public void setListener(MqttListener listener) {
        this.listener = listener;
        subscribeSnows();
    }

    /** Sends a command (MessageBuilder/MqttCommands) to a device, subscribing its answers first. */
    public void publish(final String message, final String deviceId) {
        // Queued before the send, so the device's answers are listened for by the time the command
        // goes out.
        subscribe(deviceId);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reconnects if needed, which also restores every recorded subscription.
                    ensureConnected();
                    // QoS 1 and not retained, so the broker delivers at least once and keeps no
                    // copy for later subscribers.
                    client.publish("snow/" + deviceId + "/cmd", message.getBytes(StandardCharsets.UTF_8), 1, false);
                } catch (MqttException e) {
                    Log.e(TAG, "publish to " + deviceId, e);
                }
            }
        });
    }

    private void subscribeSnows() {
        for (Snow snow : DeviceManager.getInstance().getAllSnows()) {
            subscribe(snow.getId());
        }
    }

    private void subscribe(final String deviceId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // An id is recorded even with no connection, so ensureConnected can subscribe it
                // later; a duplicate id does nothing, and a failed subscribe removes the id so the
                // next call can try again.
                if (subscribed.add(deviceId) && client != null && client.isConnected()) {
                    try {
                        client.subscribe("snow/" + deviceId + "/msg", 1);
                    } catch (MqttException e) {
                        subscribed.remove(deviceId);
                        Log.e(TAG, "subscribe " + deviceId, e);
                    }
                }
            }
        });
    }

    /** Runs on the worker: connects when not connected and subscribes every known device again. */
    private void ensureConnected() throws MqttException {
        if (client == null || client.isConnected()) {
            return;
        }
        MqttConnectOptions options = new MqttConnectOptions();
        // A clean session makes the broker forget subscriptions between connections, which is why
        // every recorded id is subscribed again below.
        options.setCleanSession(true);
        client.connect(options);
        List<String> ids = new ArrayList<>(subscribed);
        for (String id : ids) {
            client.subscribe("snow/" + id + "/msg", 1);
        }
    }

    private final MqttCallback callback = new MqttCallback() {
        @Override
        public void connectionLost(Throwable cause) {
            Log.e(TAG, "connection lost", cause);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // The id is the second topic segment, so "snow/abc/msg" gives "abc".
            String deviceId = topic.split("/")[1];
            // The listener is read once, so replacing it during this message cannot split the
            // handling between two listeners.
            MqttListener current = listener;
            try {
                // The payload is parsed before the listener check, so malformed messages are
                // logged even when no one is listening.
                JSONObject json = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8));
                String type = json.optString("type");
                if (current == null) {
                    return;
                }
                if (type.equals("data")) {
                    current.onDataChange(new JSONObject().put("id", deviceId).put("data", json));
                } else if (type.equals("status")) {
                    // A missing battery or status field throws and is logged as a bad message,
                    // while a missing upgrade progress becomes 0.
                    current.onBatteryStatus(json.getInt("battery"), json.getInt("status"), deviceId);
                } else if (type.equals("version")) {
                    current.onDeviceVersion(json.getString("version"), deviceId);
                } else if (type.equals("upgrade")) {
                    current.onUpgrade(json.getString("status"), json.optInt("progress"));
                } else {
                    Log.i(TAG, deviceId + ": " + json);
                }
            } catch (JSONException e) {
                Log.e(TAG, "bad message on " + topic, e);
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    };
}
