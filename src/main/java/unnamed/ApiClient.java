/*
 * init must run before getInstance returns anything but null. It picks the base URL and can be
 * called again to switch environments. Every endpoint method builds a body with params or located
 * and hands it to post. post records a Request carrying the current tag, runs the HTTP call on the
 * single worker thread, and passes the result to the main thread, where cancelled requests are
 * dropped. The phone-registration and card-list calls first store their results in PhoneManager or
 * DeviceManager, then forward to the caller's callback.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.brarilor.app.air.R;
import com.brarilor.app.air.manager.DeviceManager;
import com.brarilor.app.air.manager.PhoneManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's HTTP client for its backend. Every request is a POST of a JSON object to the base URL
 * of the environment PhoneManager chooses (R.string.server_release_url / server_debug_url) plus a
 * path, carrying the phone id and the language as "phone_id" and "lang" (the server knows the
 * phone's logged-in user from login). Requests run one at a time on a background thread, so answers come
 * in the order asked (a later card list is never overwritten by an earlier one); callbacks arrive on the
 * main thread. An answer whose "code" is not 0 goes to onFailure(code, "msg"); an HTTP status other than 200
 * goes there with that status, and a network or JSON error with the code -1 and the error text.
 */
public class ApiClient {
    private static ApiClient sInstance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread gives the in-order answers. The daemon flag keeps this thread from holding
     * the process open.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ApiClient");
        t.setDaemon(true);
        return t;
    });
    /** Requests not yet answered, with the tag each was sent under. */
    private final List<Request> pending = new ArrayList<>();
    /**
     * Volatile because init may write it on one thread while post reads it on another.
     */
    private volatile String baseUrl;

    private ApiClient(Context context) {
        // Holds only the application context, so no screen is kept alive by the singleton.
        this.context = context.getApplicationContext();
    }

    public static ApiClient getInstance() {
        return sInstance;
    }

    /**
     * Points the client at the environment PhoneManager chooses. The one instance is kept, so
     * screens that hold it follow an environment switch.
     */
    public static void init(Context context) {
        // A later init keeps the same instance and only re-reads the URL.
        if (sInstance == null) {
            sInstance = new ApiClient(context);
        }
        Context app = sInstance.context;
        sInstance.baseUrl = app.getString(PhoneManager.getInstance(app).getIsReleaseEnv()
                ? R.string.server_release_url : R.string.server_debug_url);
    }

    public abstract static class ResponseCallback {
        /** Tag given to requests sent while it is set; cancelRequest(tag) drops their callbacks. */
        public static Object requestTag;

        public abstract void onSuccess(JSONObject json);

        /**
         * Failures reach onError unless a subclass overrides onFailure. onError does nothing by
         * default, so an unhandled failure is silent.
         */
        public void onFailure(int code, Object message) {
            onError(code, message);
        }

        public void onError(int code, Object message) {
        }
    }

    /** Drops the callbacks of the requests sent under this tag (a null tag drops none). */
    public void cancelRequest(Object tag) {
        synchronized (pending) {
            for (Request r : pending) {
                // Cancelling only sets a flag. The HTTP call still runs, and only the callback is
                // skipped when the answer comes back. Requests sent under a null tag can never be
                // cancelled.
                if (tag != null && tag.equals(r.tag)) r.cancelled = true;
            }
        }
    }

    // ---- phone and user

    public void requestPhoneId(ResponseCallback cb) {
        post("phone/register", params(), new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // The new id is stored before the "PhoneId" broadcast and before the caller's
                // callback, so both already see it.
                PhoneManager.getInstance(context).setPhoneId(json.optJSONObject("data").optString("phoneid"));
                context.sendBroadcast(new Intent("PhoneId"));
                cb.onSuccess(json);
            }

            @Override
            public void onFailure(int code, Object message) {
                cb.onFailure(code, message);
            }
        });
    }

    /** Registers the phone anew (after an environment switch); the new id is stored as above. */
    public void register(ResponseCallback cb) {
        requestPhoneId(cb);
    }

    public void unregisterPhone(ResponseCallback cb) {
        post("phone/unregister", params(), cb);
    }

    public void login(String code, ResponseCallback cb) {
        post("user/login", params("code", code), cb);
    }

    // ---- cards

    public void fetchMyDevices(ResponseCallback cb) {
        post("card/list", params(), new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // DeviceManager takes the card list before the caller's callback, so the caller
                // sees the updated devices.
                DeviceManager.getInstance().onGetDevice(json);
                cb.onSuccess(json);
            }

            @Override
            public void onFailure(int code, Object message) {
                cb.onFailure(code, message);
            }
        });
    }

    public void fetchHeartBeat(String snowIds, ResponseCallback cb) {
        post("snow/heartbeat", params("ids", snowIds), cb);
    }

    public void acceptShare(String code, ResponseCallback cb) {
        post("share/accept", params("code", code), cb);
    }

    public void getShareUrl(String pairId, ResponseCallback cb) {
        post("share/url", params("pair_id", pairId), cb);
    }

    public void sendEmail(String pairId, String email, ResponseCallback cb) {
        post("share/email", params("pair_id", pairId, "email", email), cb);
    }

    // ---- cities

    public void getHotCities(ResponseCallback cb) {
        post("city/hot", params(), cb);
    }

    public void addCity(String cityId, String userId, ResponseCallback cb) {
        post("city/add", params("city_id", cityId, "user_id", userId), cb);
    }

    public void fetchLocationWeather(Location location, ResponseCallback cb) {
        // With a null location, the body carries only the phone id and language.
        post("city/location_weather", located(location), cb);
    }

    public void locateCity(Location location, ResponseCallback cb) {
        post("city/locate", located(location), cb);
    }

    public void locateLocalCity(Location location, ResponseCallback cb) {
        post("city/locate_local", located(location), cb);
    }

    public void getDailyAqi(String cityId, ResponseCallback cb) {
        post("city/aqi/daily", params("city_id", cityId), cb);
    }

    public void getHourlyAqi(String cityId, ResponseCallback cb) {
        post("city/aqi/hourly", params("city_id", cityId), cb);
    }

    public void getDailyWeather(String cityId, ResponseCallback cb) {
        post("city/weather/daily", params("city_id", cityId), cb);
    }

    public void getHourlyWeather(String cityId, ResponseCallback cb) {
        post("city/weather/hourly", params("city_id", cityId), cb);
    }

    // ---- devices

    public void checkPairCode(String pairCode, ResponseCallback cb) {
        post("snow/pair", params("pair_code", pairCode), cb);
    }

    public void queryDevice(String mac, ResponseCallback cb) {
        post("goose/query", params("mac", mac), cb);
    }

    public void setDeviceName(String name, String pairId, ResponseCallback cb) {
        post("device/name", params("name", name, "pair_id", pairId), cb);
    }

    public void renameDevice(String name, String pairId, ResponseCallback cb) {
        setDeviceName(name, pairId, cb);
    }

    /** pairType is the card's pair_type; "city" with a city id as pairId removes a city card. */
    public void deleteDevice(String pairId, String pairType, ResponseCallback cb) {
        post("device/delete", params("pair_id", pairId, "pair_type", pairType), cb);
    }

    public void getHourlyHistory(String deviceId, String type, ResponseCallback cb) {
        post("history/hourly", params("device_id", deviceId, "type", type), cb);
    }

    public void getDailyHistory(String deviceId, String type, ResponseCallback cb) {
        post("history/daily", params("device_id", deviceId, "type", type), cb);
    }

    public void uploadHistory(String deviceId, JSONArray data, ResponseCallback cb) {
        JSONObject p = params("device_id", deviceId);
        try {
            // The array is sent nested under "data" next to the usual fields.
            p.put("data", data);
        } catch (JSONException ignored) {
        }
        post("history/upload", p, cb);
    }

    public void pushCsvData(String deviceId, String name, String email, String type, String tvocUnit, String tempUnit, ResponseCallback cb) {
        post("csv", params("device_id", deviceId, "name", name, "email", email, "type", type,
                "tvoc_unit", tvocUnit, "temp_unit", tempUnit), cb);
    }

    // ---- updates and feedback

    /** version is a version name ("1.0.0") or a build number ("10"); the server compares either. */
    public void checkUpdate(String version, String channel, ResponseCallback cb) {
        post("app/update", params("version", version, "channel", channel), cb);
    }

    public void checkGooseUpdate(String version, String channel, String deviceId, ResponseCallback cb) {
        post("firmware/goose", params("version", version, "channel", channel, "device_id", deviceId), cb);
    }

    public void checkUpgrade(String version, String channel, String deviceId, ResponseCallback cb) {
        post("firmware/snow", params("version", version, "channel", channel, "device_id", deviceId), cb);
    }

    public void submitFeedback(int type, String phone, String content, String model, String pairId, ResponseCallback cb) {
        // The numeric type is sent as a string, like every other value from params.
        post("feedback", params("type", String.valueOf(type), "phone", phone, "content", content,
                "model", model, "pair_id", pairId), cb);
    }

    // ---- plumbing

    private static class Request {
        /**
         * Runs on the thread that calls post, so it picks up whatever tag is set at that moment.
         */
        final Object tag = ResponseCallback.requestTag;
        /**
         * Written by cancelRequest and read on the main thread, hence volatile.
         */
        volatile boolean cancelled;
    }

    /** The asking phone and the language, plus name/value pairs (null values left out). */
    private JSONObject params(String... pairs) {
        JSONObject p = new JSONObject();
        try {
            p.put("phone_id", PhoneManager.getInstance(context).getPhoneId());
            // Locale.toString gives forms such as "en_US".
            p.put("lang", Locale.getDefault().toString());
            for (int i = 0; i < pairs.length; i += 2) {
                // Names and values alternate. With org.json, putting a null value removes the key,
                // which is how null values stay out. For example, params("code", "123") gives
                // {"phone_id":…, "lang":…, "code":"123"}.
                p.put(pairs[i], pairs[i + 1]);
            }
        } catch (JSONException ignored) {
        }
        return p;
    }

    private JSONObject located(Location location) {
        JSONObject p = params();
        if (location != null) {
            try {
                p.put("latitude", location.getLatitude()).put("longitude", location.getLongitude());
            } catch (JSONException ignored) {
            }
        }
        return p;
    }

    private void post(String path, JSONObject body, ResponseCallback cb) {
        Request request = new Request();
        synchronized (pending) {
            pending.add(request);
        }
        // The URL is fixed when the request is sent, so an init that runs while a request is
        // queued does not redirect it.
        String url = baseUrl + path;
        executor.execute(() -> {
            int code;
            Object message;
            JSONObject json = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                // A timeout throws an exception and so ends as code -1 with the exception's text.
                conn.setReadTimeout(20000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                code = conn.getResponseCode();
                // For a non-200 answer the body comes from the error stream, which can be null;
                // then the text is empty.
                InputStream in = code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
                String text = in == null ? "" : read(in);
                conn.disconnect();
                if (code != HttpURLConnection.HTTP_OK) {
                    // The HTTP status stays as the code; a 500 gives onFailure(500, "HTTP 500 …").
                    message = "HTTP " + code + " " + text;
                } else {
                    // A 200 answer that is not JSON throws and becomes -1. A body without "code"
                    // reads as 0 and so counts as success.
                    json = new JSONObject(text);
                    code = json.optInt("code");
                    message = json.optString("msg");
                }
            } catch (Exception e) {
                code = -1;
                message = String.valueOf(e);
            }
            final int fCode = code;
            final Object fMessage = message;
            final JSONObject fJson = json;
            mainHandler.post(() -> {
                synchronized (pending) {
                    // Removed before the cancel check, so cancelled requests leave the list too.
                    pending.remove(request);
                }
                if (request.cancelled) return;
                // For example, HTTP 200 with {"code":3,"msg":"x"} calls onFailure(3, "x").
                if (fJson != null && fCode == 0) {
                    cb.onSuccess(fJson);
                } else {
                    cb.onFailure(fCode, fMessage);
                }
            });
        });
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // Reads to the end in 8 KB chunks, then closes the stream and decodes the whole body as
        // UTF-8.
        for (int n; (n = in.read(b)) != -1; ) {
            buf.write(b, 0, n);
        }
        in.close();
        return buf.toString("UTF-8");
    }
}
