package standin.snow;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a Snow air sensor, which can't be had here. It speaks the app's MQTT protocol (topics
 * and JSON as described in com.brarilor.app.air.device.MqttService): it answers the bind, version
 * and upgrade commands on snow/<id>/cmd and publishes its answers, battery/status and readings on
 * snow/<id>/msg. Like a device it registers its pair code with the server and reports its readings
 * there.
 */
public class SnowDevice {
    private final String deviceId;
    private final String pairCode;
    private volatile String version;
    private volatile String phoneId;
    private String serverBaseUrl;
    private MqttClient client;
    // Commands are handled one at a time, off the MQTT thread (an upgrade downloads its firmware).
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public SnowDevice(String deviceId, String pairCode, String version) {
        this.deviceId = deviceId;
        this.pairCode = pairCode;
        this.version = version;
    }

    /** Registers the pair code with the server, connects to the broker and listens for commands. */
    public void start(String brokerUrl, String serverBaseUrl) throws IOException, JSONException, MqttException {
        this.serverBaseUrl = serverBaseUrl;
        post("snow/register", new JSONObject().put("device_id", deviceId).put("pair_code", pairCode).put("version", version));
        client = new MqttClient(brokerUrl, "snow-" + deviceId, new MemoryPersistence());
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                final String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handle(new JSONObject(payload));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        client.connect(options);
        client.subscribe("snow/" + deviceId + "/cmd", 1);
    }

    public void stop() throws MqttException {
        worker.shutdownNow();
        if (client.isConnected()) {
            client.disconnect();
        }
        client.close();
    }

    public String getVersion() {
        return version;
    }

    /** The phone this device was bound to, or null. */
    public String getPhoneId() {
        return phoneId;
    }

    /** Publishes one reading (temperature and humidity in hundredths) and reports it to the server. */
    public void publishReading(int pm25, double tvoc, int co2, int temp, int humi) throws IOException, JSONException, MqttException {
        JSONObject data = new JSONObject().put("pm25", pm25).put("tvoc", tvoc).put("co2", co2)
                .put("temp", temp).put("humi", humi).put("version", version);
        long timestamp = System.currentTimeMillis() / 1000;
        publish(new JSONObject().put("type", "data").put("data", data).put("timestamp", timestamp));
        post("snow/report", new JSONObject().put("device_id", deviceId).put("data", data).put("timestamp", timestamp));
    }

    /** Publishes the battery level (percent) and the Wi-Fi signal (dBm). */
    public void publishStatus(int battery, int status) throws JSONException, MqttException {
        publish(new JSONObject().put("type", "status").put("battery", battery).put("status", status));
    }

    private void handle(JSONObject command) throws Exception {
        String type = command.optString("type");
        if (type.equals("bind")) {
            String action = command.optString("action");
            boolean match = deviceId.equals(command.optString("device_id")) && pairCode.equals(command.optString("pair_code"));
            if (match && action.equals("binding")) {
                phoneId = command.optString("phone_id");
            }
            publish(new JSONObject().put("type", "bind").put("action", action)
                    .put("phone_id", command.optString("phone_id")).put("code", match ? 0 : 1));
        } else if (type.equals("version")) {
            publish(new JSONObject().put("type", "version").put("version", version));
        } else if (type.equals("upgrade")) {
            upgrade(command.getString("app_url"), command.optString("md5"), command.getString("version"));
        }
    }

    /** Downloads the firmware with progress, checks its MD5 when given, then installs (takes) the version. */
    private void upgrade(String appUrl, String md5, String newVersion) throws JSONException, MqttException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(appUrl).openConnection();
            long length = connection.getContentLengthLong();
            publishUpgrade("downloading", 0);
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                long read = 0;
                int sent = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, n);
                    read += n;
                    int percent = length > 0 ? (int) (read * 100 / length) : 0;
                    if (percent >= sent + 10) {
                        publishUpgrade("downloading", percent);
                        sent = percent;
                    }
                }
            }
        } catch (IOException e) {
            publishUpgrade("failed", 0);
            return;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        if (!md5.isEmpty() && !md5.equalsIgnoreCase(hex.toString())) {
            publishUpgrade("failed", 100);
            return;
        }
        publishUpgrade("installing", 100);
        version = newVersion;
    }

    private void publishUpgrade(String status, int progress) throws JSONException, MqttException {
        publish(new JSONObject().put("type", "upgrade").put("status", status).put("progress", progress));
    }

    private void publish(JSONObject message) throws MqttException {
        client.publish("snow/" + deviceId + "/msg", message.toString().getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** POSTs JSON to the server and expects {"code":0}. */
    private void post(String path, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverBaseUrl + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                answer.write(buffer, 0, n);
            }
        }
        JSONObject reply = new JSONObject(answer.toString("UTF-8"));
        if (reply.optInt("code", -1) != 0) {
            throw new IOException(path + ": " + reply);
        }
    }
}
