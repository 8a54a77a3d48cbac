package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Air app's backend, which can't be had: a small HTTP server (JDK HttpServer,
 * org.json) answering what unnamed.ApiClient asks, with real state kept in memory. Requests are
 * POSTs of a JSON object carrying "phone_id" and "lang" ("zh..." gives Chinese city names, else
 * English); answers are {"code":0,...} or {"code":<error>,"msg":...}. Error codes: 1001 unknown
 * phone, 1002 already the newest version, 1003 no location known, 1004 unknown id or code.
 * Cards belong to a phone (a login only links the phone to a user, whose name a shared Snow shows
 * as its master; addCity's "user_id" is not needed). Cities and their observations come from src/main/assets/cities.json and
 * stubs/servers/data/air-server.json, read relative to the project root.
 * Also serves GET download/<file> (app and firmware packages it builds) and avatar/<user>.png,
 * and takes the Snow device stand-in's snow/register and snow/report.
 */
public class AirServer {
    private static final ZoneId ZONE = ZoneId.systemDefault();
    private static final double[] BEAUFORT = {0.3, 1.6, 3.4, 5.5, 8.0, 10.8, 13.9, 17.2, 20.8, 24.5, 28.5, 32.7};

    private final HttpServer http;
    private final String base;
    private final JSONObject data;
    private final Map<String, JSONObject> cityNames = new HashMap<>();
    private final Map<String, List<JSONObject>> observations = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Phone> phones = new HashMap<>();
    private final Map<String, Pair> pairs = new HashMap<>();
    private final Map<String, String[]> users = new HashMap<>();            // id -> {id, name}
    private final Map<String, String> wechatCodes = new HashMap<>();        // code -> user id
    private final Map<String, JSONObject> snowDevices = new HashMap<>();    // id -> {pair_code, version}
    private final Map<String, JSONObject> latestSnowData = new HashMap<>();
    private final List<Object[]> readings = new ArrayList<>();              // {device id, type, value, seconds}
    private final Map<String, String> shareCodes = new HashMap<>();         // code -> pair id
    private final List<JSONObject> feedback = new ArrayList<>(), emails = new ArrayList<>(), csvRequests = new ArrayList<>();
    private int seq;

    private static class Phone {
        String id, userId, localCityId;
        final List<Object> cards = new ArrayList<>();  // city ids (String) and device pairs (Pair)
    }

    private static class Pair {
        String id, phoneId, deviceId, model, name, type, masterName = "";
    }

    private AirServer(int port) throws IOException, JSONException {
        base = "http://localhost:" + port + "/";
        data = new JSONObject(Files.readString(Path.of(System.getProperty("basedir"), "stubs/servers/data/air-server.json")));
        JSONArray names = new JSONArray(Files.readString(Path.of(System.getProperty("basedir"), "src/main/assets/cities.json")));
        for (int i = 0; i < names.length(); i++) {
            cityNames.put(names.getJSONObject(i).getString("id"), names.getJSONObject(i));
        }
        JSONArray columns = data.getJSONArray("obs_columns");
        long hour = System.currentTimeMillis() / 3600000L * 3600L;
        JSONObject cities = data.getJSONObject("cities");
        for (String id : keys(cities)) {
            List<JSONObject> list = new ArrayList<>();
            JSONArray rows = cities.getJSONObject(id).getJSONArray("obs");
            for (int r = 0; r < rows.length(); r++) {
                JSONObject o = new JSONObject();
                for (int c = 0; c < columns.length(); c++) o.put(columns.getString(c), rows.getJSONArray(r).get(c));
                list.add(o.put("timestamp", hour - o.getLong("hours_ago") * 3600L));
            }
            list.sort((a, b) -> Long.compare(a.optLong("timestamp"), b.optLong("timestamp")));
            observations.put(id, list);
        }
        JSONObject app = data.getJSONObject("app");
        for (String ch : keys(app)) {
            JSONObject v = app.getJSONObject(ch);
            addFile(v, "app-" + ch + "-" + v.getString("version") + ".apk", zip("release.txt", "Air " + v.getString("version") + " (" + v.getInt("build") + ")"));
        }
        JSONObject fw = data.getJSONObject("firmware");
        for (String kind : keys(fw)) {
            for (String ch : keys(fw.getJSONObject(kind))) {
                JSONObject v = fw.getJSONObject(kind).getJSONObject(ch);
                String name = kind + "-" + ch + "-" + v.getString("version");
                String image = "firmware " + name + "   ".substring(name.length() % 4);  // whole 32-bit words, as Nordic DFU wants
                CRC32 crc = new CRC32();
                crc.update(image.getBytes(StandardCharsets.UTF_8));
                // A Goose's DFU package; its init packet: "init", the name, the version, the image's size and CRC32.
                addFile(v, name + (kind.equals("goose") ? ".zip" : ".bin"), kind.equals("goose")
                        ? zip("manifest.json", "{\"manifest\":{\"application\":{\"bin_file\":\"goose.bin\",\"dat_file\":\"goose.dat\"}}}",
                              "goose.dat", "init " + name + " " + v.getString("version") + " " + image.length() + " " + Long.toHexString(crc.getValue()),
                              "goose.bin", image)
                        : ("firmware " + name).getBytes(StandardCharsets.UTF_8));
            }
        }
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server on localhost:port (18080 is the app's release setting, 18081 debug). */
    public static AirServer start(int port) throws IOException {
        try {
            AirServer server = new AirServer(port);
            server.http.start();
            return server;
        } catch (JSONException e) {
            throw new IOException("bad data file", e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return base;
    }

    // ---- access for tests

    /** Makes a one-time WeChat auth code for the account of that name (created on first use). */
    public synchronized String issueWechatCode(String name) {
        String id = null;
        for (String[] u : users.values()) if (u[1].equals(name)) id = u[0];
        if (id == null) users.put(id = "user-" + (++seq), new String[]{id, name});
        String code = UUID.randomUUID().toString().substring(0, 8);
        wechatCodes.put(code, id);
        return code;
    }

    /** The phone's card list as card/list serves it (null for an unknown phone). */
    public synchronized JSONArray cards(String phoneId) {
        try {
            Phone phone = phones.get(phoneId);
            return phone == null ? null : cardList(phone, "en");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers one request as the HTTP endpoint of that path does (for the host's and tests' set-up). */
    public synchronized JSONObject call(String path, JSONObject params) throws JSONException {
        return answer(path, params);
    }

    /** Sets the latest app version of a channel that app/update compares with. */
    public synchronized void setLatestApp(String channel, String version, int build) throws JSONException {
        data.getJSONObject("app").getJSONObject(channel).put("version", version).put("build", build);
    }

    public synchronized List<JSONObject> feedback() {
        return new ArrayList<>(feedback);
    }

    public synchronized List<JSONObject> emails() {
        return new ArrayList<>(emails);
    }

    public synchronized List<JSONObject> csvRequests() {
        return new ArrayList<>(csvRequests);
    }

    // ---- HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        try {
            if (ex.getRequestMethod().equals("GET")) {
                byte[] body = path.startsWith("download/") ? files.get(path.substring(9))
                        : path.startsWith("avatar/") ? avatar(path.substring(7)) : null;
                send(ex, body == null ? 404 : 200, body == null ? new byte[0] : body, "application/octet-stream");
                return;
            }
            byte[] raw = ex.getRequestBody().readAllBytes();
            JSONObject p = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            JSONObject answer = answer(path, p);
            if (answer == null) send(ex, 404, ("no endpoint " + path).getBytes(StandardCharsets.UTF_8), "text/plain");
            else send(ex, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject ok(String key, Object value) throws JSONException {
        return new JSONObject().put("code", 0).put(key, value);
    }

    private static JSONObject fail(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private JSONObject answer(String path, JSONObject p) throws JSONException {
        String lang = p.optString("lang").startsWith("zh") ? "zh_CN" : "en";
        Phone phone = phones.get(p.optString("phone_id"));
        switch (path) {
            // phones and users
            case "phone/register": {
                Phone ph = new Phone();
                ph.id = UUID.randomUUID().toString();
                phones.put(ph.id, ph);
                return ok("data", new JSONObject().put("phoneid", ph.id));
            }
            case "user/login": {
                String userId = wechatCodes.remove(p.optString("code"));
                if (userId == null) return fail(1004, "invalid auth code");
                if (phone != null) phone.userId = userId;
                return ok("data", new JSONObject().put("user_id", userId).put("name", users.get(userId)[1])
                        .put("avatar", base + "avatar/" + userId + ".png"));
            }
            // Snow device stand-in
            case "snow/register":
                snowDevices.put(p.getString("device_id"), new JSONObject().put("pair_code", p.getString("pair_code")).put("version", p.optString("version")));
                return ok("msg", "");
            case "snow/report": {
                String id = p.getString("device_id");
                JSONObject d = p.getJSONObject("data");
                long ts = p.optLong("timestamp", System.currentTimeMillis() / 1000);
                if (!latestSnowData.containsKey(id) || latestSnowData.get(id).getLong("timestamp") <= ts) {
                    latestSnowData.put(id, new JSONObject(d.toString()).put("timestamp", ts));
                }
                // History types as SnowDetailActivity asks for them; TVOC is kept in ppb, the unit the
                // app's charts read (ChartItemView turns it into ppm, or mg/m³ dividing by 218.77).
                String[][] types = {{"pm25", "pm25", "1"}, {"tvoc", "tvoc", "218.77"}, {"co2", "co2", "1"}, {"temperature", "temp", "1"}, {"humidity", "humi", "1"}};
                for (String[] t : types) if (d.has(t[1])) readings.add(new Object[]{id, t[0], Math.round(d.getDouble(t[1]) * Double.parseDouble(t[2]) * 100) / 100.0, ts});
                if (d.has("version") && snowDevices.containsKey(id)) snowDevices.get(id).put("version", d.getString("version"));
                return ok("msg", "");
            }
            case "snow/heartbeat": {
                JSONArray out = new JSONArray();
                for (String id : p.optString("ids").split(",")) {
                    if (latestSnowData.containsKey(id)) out.put(new JSONObject(latestSnowData.get(id).toString()).put("id", id));
                }
                return ok("data", out);
            }
            // cities
            case "city/hot": {
                JSONArray out = new JSONArray();
                JSONArray hot = data.getJSONArray("hot");
                for (int i = 0; i < hot.length(); i++) out.put(cityNames.get(hot.getString(i)).getString(lang));
                return ok("data", out);
            }
            case "city/locate":
                return p.has("latitude") ? ok("data", new JSONObject().put("city_id", nearestCity(p))) : fail(1003, "no location");
            case "city/locate_local":
            case "city/location_weather": {
                String cityId = p.has("latitude") ? nearestCity(p) : phone == null ? null : phone.localCityId;
                if (phone != null && cityId != null) phone.localCityId = cityId;
                if (path.equals("city/locate_local")) {
                    return cityId == null ? fail(1003, "no location") : ok("data", new JSONObject().put("city_id", cityId));
                }
                return cityId == null ? ok("msg", "no location") : ok("data", cityCard(cityId, lang));
            }
            case "city/aqi/hourly":
            case "city/aqi/daily":
            case "city/weather/hourly":
            case "city/weather/daily":
                return observations.containsKey(p.optString("city_id")) ? ok("data", forecast(path, p.getString("city_id"))) : fail(1004, "unknown city");
            default:
        }
        switch (path) {
            // history (any device id)
            case "history/upload": {
                JSONArray list = p.getJSONArray("data");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject r = list.getJSONObject(i);
                    readings.add(new Object[]{p.getString("device_id"), r.getString("type"), r.getDouble("value"), r.getLong("timestamp")});
                }
                return ok("count", list.length());
            }
            case "history/hourly":
            case "history/daily":
                return ok("data", history(p.getString("device_id"), p.getString("type"), path.endsWith("daily")));
            // updates
            case "app/update": {
                JSONObject latest = data.getJSONObject("app").optJSONObject(p.optString("channel"));
                String v = p.optString("version");
                boolean newer = latest != null && (v.contains(".") ? compareVersions(latest.getString("version"), v) > 0
                        : latest.getInt("build") > (v.isEmpty() ? 0 : Integer.parseInt(v.trim())));
                if (!newer) return fail(1002, "already the newest version");
                return ok("data", new JSONObject().put("app_url", latest.getString("url")).put("version", latest.getString("version"))
                        .put("build", latest.getInt("build")).put("desc", latest.getString("desc")));
            }
            case "firmware/goose":
            case "firmware/snow": {
                JSONObject latest = data.getJSONObject("firmware").getJSONObject(path.substring(9)).optJSONObject(p.optString("channel"));
                JSONObject result = new JSONObject().put("upgrade_sign", 0);
                if (latest != null && compareVersions(latest.getString("version"), p.optString("version")) > 0) {
                    result.put("upgrade_sign", 1).put("version", latest.getString("version")).put("desc", latest.getString("desc"))
                            .put("app_url", latest.getString("url")).put("file_md5", latest.getString("md5"));
                }
                return ok("result", result);
            }
            // records
            case "feedback":
                feedback.add(p);
                return ok("msg", "");
            case "csv": {
                // The device's readings in the units the user chose, converted as the app's charts do.
                String tvocUnit = p.optString("tvoc_unit"), tempUnit = p.optString("temp_unit");
                StringBuilder csv = new StringBuilder("time,type,value (TVOC in " + tvocUnit + ", temperature in " + tempUnit + ")\n");
                for (Object[] r : readings) {
                    if (!r[0].equals(p.optString("device_id"))) continue;
                    double v = (Double) r[2];
                    if (r[1].equals("tvoc")) v = tvocUnit.contains("ppm") ? v / 1000 : tvocUnit.contains("ppb") ? v : v / 218.77;
                    if (List.of("temperature", "humidity", "temp", "hum").contains(r[1])) v /= 100;  // Snow and Goose names, in hundredths
                    if ((r[1].equals("temperature") || r[1].equals("temp")) && !tempUnit.contains("C")) v = v * 1.8 + 32;
                    csv.append(Instant.ofEpochSecond((Long) r[3])).append(',').append(r[1]).append(',').append(String.format(Locale.US, "%.2f", v)).append('\n');
                }
                csvRequests.add(p.put("csv", csv.toString()));
                return ok("msg", "");
            }
            default:
        }
        if (phone == null) return fail(1001, "unknown phone");
        switch (path) {
            case "phone/unregister":
                phone.userId = null;
                return ok("data", new JSONObject().put("phoneid", phone.id));
            case "card/list":
                return ok("data", cardList(phone, lang));
            case "city/add": {
                String cityId = p.optString("city_id");
                if (!observations.containsKey(cityId)) return fail(1004, "unknown city");
                if (!phone.cards.contains(cityId)) phone.cards.add(cityId);
                return ok("data", cityCard(cityId, lang));
            }
            case "snow/pair": {
                for (Map.Entry<String, JSONObject> d : snowDevices.entrySet()) {
                    if (d.getValue().getString("pair_code").equals(p.optString("pair_code"))) {
                        Pair pair = pairFor(phone, d.getKey(), "snow");
                        return ok("data", new JSONObject().put("device_id", d.getKey()).put("pair_id", pair.id));
                    }
                }
                return fail(1004, "wrong pair code");
            }
            case "goose/query": {
                String mac = p.getString("mac");
                return ok("data", new JSONObject().put("device_id", mac).put("pair_id", pairFor(phone, mac, "goose").id));
            }
            case "device/name": {
                Pair pair = pairs.get(p.optString("pair_id"));
                if (pair == null) return fail(1004, "unknown pair");
                pair.name = p.getString("name");
                return ok("msg", "");
            }
            case "device/delete": {
                if ("city".equals(p.optString("pair_type"))) {
                    phone.cards.remove(p.optString("pair_id"));
                    return ok("msg", "");
                }
                Pair pair = pairs.remove(p.optString("pair_id"));
                if (pair == null) return fail(1004, "unknown pair");
                phones.get(pair.phoneId).cards.remove(pair);
                return ok("msg", "");
            }
            case "share/url":
            case "share/email": {
                Pair pair = pairs.get(p.optString("pair_id"));
                if (pair == null) return fail(1004, "unknown pair");
                String code = null;
                for (Map.Entry<String, String> e : shareCodes.entrySet()) if (e.getValue().equals(pair.id)) code = e.getKey();
                if (code == null) shareCodes.put(code = UUID.randomUUID().toString().substring(0, 8), pair.id);
                String url = "brarilorair://share?code=" + code + "&name="
                        + URLEncoder.encode(pair.name == null ? "Snow" : pair.name, StandardCharsets.UTF_8).replace("+", "%20");
                if (path.equals("share/url")) return ok("data", new JSONObject().put("url", url).put("code", code));
                emails.add(p.put("url", url));
                return ok("msg", "");
            }
            case "share/accept": {
                String pairId = shareCodes.get(p.optString("code"));
                Pair master = pairId == null ? null : pairs.get(pairId);
                if (master == null) return fail(1004, "unknown share code");
                Pair pair = findPair(phone, master.deviceId);
                if (pair == null) {
                    pair = newPair(phone, master.deviceId, master.model, "guest");
                    pair.name = master.name;
                    String masterUser = phones.get(master.phoneId).userId;
                    pair.masterName = masterUser == null ? "" : users.get(masterUser)[1];
                }
                return ok("data", new JSONObject().put("pair_id", pair.id).put("device_id", pair.deviceId));
            }
            default:
                return null;
        }
    }

    // ---- cards

    /** The phone's pair for the device; a new one (the master's) is added to its cards. */
    private Pair pairFor(Phone phone, String deviceId, String model) {
        Pair pair = findPair(phone, deviceId);
        return pair != null ? pair : newPair(phone, deviceId, model, "master");
    }

    private static Pair findPair(Phone phone, String deviceId) {
        for (Object c : phone.cards) {
            if (c instanceof Pair && ((Pair) c).deviceId.equals(deviceId)) return (Pair) c;
        }
        return null;
    }

    private Pair newPair(Phone phone, String deviceId, String model, String type) {
        Pair pair = new Pair();
        pair.id = "pair-" + (++seq);
        pair.phoneId = phone.id;
        pair.deviceId = deviceId;
        pair.model = model;
        pair.type = type;
        pairs.put(pair.id, pair);
        phone.cards.add(pair);
        return pair;
    }

    private JSONArray cardList(Phone phone, String lang) throws JSONException {
        JSONArray out = new JSONArray();
        for (Object c : phone.cards) {
            if (c instanceof String) {
                out.put(cityCard((String) c, lang));
                continue;
            }
            Pair pair = (Pair) c;
            JSONObject card = new JSONObject().put("model", pair.model).put("id", pair.deviceId).put("device_id", pair.deviceId)
                    .put("pair_id", pair.id).put("pair_type", pair.type).put("name", pair.name);
            if (pair.model.equals("goose")) card.put("mac", pair.deviceId);
            else card.put("is_master", pair.type.equals("master")).put("master_name", pair.masterName).put("data", latestSnowData.get(pair.deviceId));
            out.put(card);
        }
        return out;
    }

    private JSONObject cityCard(String cityId, String lang) throws JSONException {
        List<JSONObject> obs = observations.get(cityId);
        JSONObject o = obs.get(obs.size() - 1);
        JSONObject w = new JSONObject();
        for (String k : new String[]{"aqi", "pm25", "pm10", "o3", "no2", "so2", "co", "temperature", "humidity", "rain", "ultraviolet", "pollen", "skycon"}) {
            if (!o.isNull(k)) w.put(k, o.get(k));
        }
        double speed = o.getDouble("wind_speed");
        w.put("pub_time", o.getLong("timestamp")).put("wind", new JSONObject().put("speed", speed)
                .put("windDir", o.getString("wind_dir")).put("windLevel", String.valueOf(beaufort(speed))));
        JSONArray limit = data.getJSONObject("cities").getJSONObject(cityId).optJSONArray("limit");
        if (limit != null) {
            int day = ZonedDateTime.now(ZONE).getDayOfWeek().getValue();  // 1 = Monday
            w.put("vehicle_limit", new JSONObject().put("number", day <= limit.length() ? limit.getJSONArray(day - 1) : new JSONArray()));
        }
        return new JSONObject().put("model", "city").put("id", cityId).put("city_id", cityId)
                .put("name", cityNames.get(cityId).getString(lang)).put("weather", w);
    }

    private String nearestCity(JSONObject p) throws JSONException {
        double lat = p.getDouble("latitude"), lon = p.getDouble("longitude"), best = Double.MAX_VALUE;
        String nearest = null;
        JSONObject cities = data.getJSONObject("cities");
        for (String id : keys(cities)) {
            JSONObject c = cities.getJSONObject(id);
            double dy = c.getDouble("lat") - lat, dx = (c.getDouble("lon") - lon) * Math.cos(Math.toRadians(lat));
            if (dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                nearest = id;
            }
        }
        return nearest;
    }

    private static List<String> keys(JSONObject o) {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) keys.add(it.next());
        return keys;
    }

    private static int beaufort(double speed) {
        int level = 0;
        while (level < BEAUFORT.length && speed >= BEAUFORT[level]) level++;
        return level;
    }

    // ---- forecasts from the stored observations

    /**
     * One hour's values (aqi, temperature, skycon, wind) at time t (seconds): the observation of
     * that hour if stored; later hours relax the AQI towards the observed mean (factor 0.9 an
     * hour) and follow a daily temperature curve (peak at 15:00) through the last observation.
     */
    private JSONObject hourAt(String cityId, long t) throws JSONException {
        List<JSONObject> obs = observations.get(cityId);
        JSONObject last = obs.get(obs.size() - 1);
        for (JSONObject o : obs) if (o.getLong("timestamp") == t) return o;
        double mean = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (JSONObject o : obs) {
            mean += o.getDouble("aqi") / obs.size();
            min = Math.min(min, o.getDouble("temperature"));
            max = Math.max(max, o.getDouble("temperature"));
        }
        double hours = Math.max(0, (t - last.getLong("timestamp")) / 3600.0);
        double amplitude = Math.max(3, (max - min) / 2);
        double baseTemp = last.getDouble("temperature") - amplitude * curve(last.getLong("timestamp"));
        int hourOfDay = Instant.ofEpochSecond(t).atZone(ZONE).getHour();
        String sky = last.getString("skycon");
        sky = hourOfDay >= 6 && hourOfDay < 18 ? sky.replace("_NIGHT", "_DAY") : sky.replace("_DAY", "_NIGHT");
        return new JSONObject().put("aqi", (int) Math.round(mean + (last.getDouble("aqi") - mean) * Math.pow(0.9, hours)))
                .put("temperature", baseTemp + amplitude * curve(t)).put("skycon", sky)
                .put("wind_speed", last.getDouble("wind_speed")).put("wind_dir", last.getString("wind_dir"));
    }

    private static double curve(long t) {
        return Math.cos(2 * Math.PI * (Instant.ofEpochSecond(t).atZone(ZONE).getHour() - 15) / 24.0);
    }

    /** 24 hours from the next hour, or 7 (AQI) / 15 (weather) days from today, as the callers read them. */
    private JSONArray forecast(String path, String cityId) throws JSONException {
        JSONArray out = new JSONArray();
        boolean aqi = path.contains("aqi");
        if (path.endsWith("hourly")) {
            long next = System.currentTimeMillis() / 3600000L * 3600L + 3600L;
            for (int h = 0; h < 24; h++) {
                JSONObject v = hourAt(cityId, next + h * 3600L);
                out.put(aqi ? new JSONObject().put("value", v.getInt("aqi")).put("timestamp", next + h * 3600L)
                        : new JSONObject().put("timestamp", next + h * 3600L).put("skycon", new JSONObject().put("value", v.getString("skycon")))
                        .put("temperature", new JSONObject().put("value", (int) Math.round(v.getDouble("temperature"))))
                        .put("wind", new JSONObject().put("wind_level", String.format(Locale.US, "%.1f", v.getDouble("wind_speed"))).put("wind_dir", v.getString("wind_dir"))));
            }
            return out;
        }
        ZonedDateTime today = ZonedDateTime.now(ZONE).toLocalDate().atStartOfDay(ZONE);
        for (int d = 0; d < (aqi ? 7 : 15); d++) {
            long start = today.plusDays(d).toEpochSecond();
            double max = -Double.MAX_VALUE, min = Double.MAX_VALUE;
            JSONObject noon = hourAt(cityId, start + 12 * 3600L);
            for (int h = 0; h < 24; h++) {
                double v = hourAt(cityId, start + h * 3600L).getDouble(aqi ? "aqi" : "temperature");
                max = Math.max(max, v);
                min = Math.min(min, v);
            }
            out.put(aqi ? new JSONObject().put("max", (int) Math.round(max)).put("min", (int) Math.round(min)).put("timestamp", start)
                    : new JSONObject().put("timestamp", start).put("skycon", new JSONObject().put("value", noon.getString("skycon")))
                    .put("temperature", new JSONObject().put("max", (int) Math.round(max)).put("min", (int) Math.round(min)))
                    .put("wind", new JSONObject().put("wind_level", String.valueOf(beaufort(noon.getDouble("wind_speed")))).put("wind_dir", noon.getString("wind_dir"))));
        }
        return out;
    }

    // ---- device history

    /**
     * The device's stored readings of one type: hourly means of the last 24 hours
     * ({type, value, timestamp} at the hour's start) or daily highs and lows of the last 30 days
     * ({type, max, min, timestamp, created_at} at the day's start), newest first as the charts read them.
     */
    private JSONArray history(String deviceId, String type, boolean daily) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        long from = daily ? ZonedDateTime.now(ZONE).toLocalDate().minusDays(29).atStartOfDay(ZONE).toEpochSecond() : now / 3600 * 3600 - 23 * 3600;
        TreeMap<Long, double[]> buckets = new TreeMap<>();  // start -> {sum, count, max, min}
        for (Object[] r : readings) {
            long ts = (Long) r[3];
            if (!r[0].equals(deviceId) || !r[1].equals(type) || ts < from || ts > now + 3600) continue;
            long start = daily ? Instant.ofEpochSecond(ts).atZone(ZONE).toLocalDate().atStartOfDay(ZONE).toEpochSecond() : ts / 3600 * 3600;
            double v = (Double) r[2];
            double[] b = buckets.computeIfAbsent(start, k -> new double[]{0, 0, -Double.MAX_VALUE, Double.MAX_VALUE});
            b[0] += v;
            b[1]++;
            b[2] = Math.max(b[2], v);
            b[3] = Math.min(b[3], v);
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<Long, double[]> e : buckets.descendingMap().entrySet()) {
            double[] b = e.getValue();
            JSONObject row = new JSONObject().put("type", type).put("timestamp", e.getKey());
            out.put(daily ? row.put("max", b[2]).put("min", b[3]).put("created_at", e.getKey())
                    : row.put("value", Math.round(b[0] / b[1] * 100) / 100.0));
        }
        return out;
    }

    // ---- versions and files

    /** Compares dotted version names part by part as numbers; an empty or null name is oldest. */
    static int compareVersions(String a, String b) {
        String[] x = a == null || a.isEmpty() ? new String[0] : a.split("\\.");
        String[] y = b == null || b.isEmpty() ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "")) : 0,
                    i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "")) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    /** Serves the bytes under download/name and notes their URL and MD5 in the version entry. */
    private void addFile(JSONObject version, String name, byte[] bytes) throws JSONException {
        files.put(name, bytes);
        try {
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) md5.append(String.format("%02x", b));
            version.put("url", base + "download/" + name).put("md5", md5.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] zip(String... nameAndText) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buf)) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                zip.putNextEntry(new ZipEntry(nameAndText[i]));
                zip.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return buf.toByteArray();
    }

    /** A 64×64 PNG in a colour of the user's own, for a known user. */
    private byte[] avatar(String file) throws IOException {
        String[] user = users.get(file.replace(".png", ""));
        if (user == null) return null;
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor((user[0].hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, colour.getRGB());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ImageIO.write(img, "png", buf);
        return buf.toByteArray();
    }
}
