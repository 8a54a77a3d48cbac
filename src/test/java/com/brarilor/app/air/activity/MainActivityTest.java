/*
 * Drives MainActivity under Robolectric against the AppHost server and checks the card list,
 * pull-to-refresh, location handling, live Snow readings, share links, update offers and the title
 * bar. host() starts AppHost before every test. start() then builds the activity and idles until
 * the phone has an id and the startup requests are answered. Tests seed server state through
 * call() with this phone's id, then pull() and read laid-out rows with row(). Each SnowDevice made
 * by pairSnow is kept in snows so stopSnows can stop all of them. route() swaps ApiClient's base
 * URL for a local front that can fail one path.
 */
package com.brarilor.app.air.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.add.AddCityActivity;
import com.brarilor.app.air.activity.add.GooseConnectActivity;
import com.brarilor.app.air.activity.add.SnowConnectActivity;
import com.brarilor.app.air.activity.detail.CityDetailActivity;
import com.brarilor.app.air.activity.detail.GooseDetailActivity;
import com.brarilor.app.air.activity.detail.SnowDetailActivity;
import com.brarilor.app.air.activity.setting.LoginActivity;
import com.brarilor.app.air.activity.setting.SettingActivity;
import com.brarilor.app.air.device.Snow;
import com.brarilor.app.air.manager.DeviceManager;
import com.brarilor.app.air.manager.PhoneManager;
import com.brarilor.app.air.manager.User;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AppHost;
import standin.snow.SnowDevice;
import unnamed.ApiClient;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The same two permissions are granted to the application and passed to
     * onRequestPermissionsResult, so both arrays match what the activity asked for.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Kept so tests can drive the lifecycle (pause, resume, destroy); a second start() in one test
     * replaces both controller and main.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Every SnowDevice started in a test, so each one is stopped after it whatever the outcome.
     */
    private final List<SnowDevice> snows = new ArrayList<>();

    @Before
    public void host() throws Exception {
        // Runs before every test; the share-link test calls it again mid-test to act as a fresh
        // app start.
        AppHost.start();
    }

    @After
    public void stopSnows() throws Exception {
        for (SnowDevice snow : snows) snow.stop();
    }

    private MainActivity start(Intent intent) throws Exception {
        // setup() runs create, start and resume, so the activity's startup requests are already
        // sent when this returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        // Later helpers read the phone id, so nothing may go on until PhoneManager has one; the
        // wait gives up after 10000 ms.
        AppHost.idleUntil(() -> PhoneManager.getInstance(main).hasPhoneId(), 10000);
        AppHost.idleUntilAnswered();  // the start's own card fetches, so a later pull's answer is the last
        return main;
    }

    /**
     * Sends a body of phone_id plus one key and returns the server's JSON answer. The phone is a
     * parameter so a test can act for another registered phone.
     */
    private JSONObject call(String phone, String path, String key, String value) throws Exception {
        return AppHost.release.call(path, new JSONObject().put("phone_id", phone).put(key, value));
    }

    private String phone() {
        return PhoneManager.getInstance(main).getPhoneId();
    }

    /** A Snow stand-in on the broker, registered with the server and paired by this phone. */
    private SnowDevice pairSnow(String id) throws Exception {
        // The pair code is the id plus "-code", the same string the pair call below sends, so the
        // server ties this device to this phone.
        SnowDevice snow = new SnowDevice(id, id + "-code", "2.0.0");
        snows.add(snow);
        // Started before the pair call, because pairing looks up the code the device registered
        // with the server.
        snow.start(main.getString(R.string.mqtt_broker_url), AppHost.release.baseUrl());
        call(phone(), "snow/pair", "pair_code", id + "-code");
        return snow;
    }

    /** Pulls the list down and waits until the refresh has ended. */
    private void pull() throws Exception {
        // autoRefresh() must report that a refresh began; otherwise the wait below would pass at
        // once, since the state is already None.
        assertTrue(main.refreshLayout.autoRefresh());
        AppHost.idleUntil(() -> main.refreshLayout.getState() == RefreshState.None, 10000);
    }

    /** The list row of card i, scrolled into view, as the next frame lays it out. */
    private View row(int i) {
        // Header views come before the cards. For example, with one header, card 0 sits at list
        // position 1.
        int position = main.listView.getHeaderViewsCount() + i;
        // Scrolls only when the row is off screen, so a visible row keeps its place.
        if (position < main.listView.getFirstVisiblePosition() || position > main.listView.getLastVisiblePosition()) main.listView.setSelection(position);
        // A short idle lets the list lay out, so the children match the new scroll position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Children are indexed from the first visible position. For example, position 4 with first
        // visible 3 is child 1.
        return main.listView.getChildAt(position - main.listView.getFirstVisiblePosition());
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Idles after the click so posted work runs. It returns the next started activity's intent and
     * consumes it, or null when nothing started.
     */
    private Intent clicked(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Called before start() so the activity sees location off from its first run. The shadow is
     * returned so the test can later turn location on and feed a fix.
     */
    private static ShadowLocationManager locationOff() {
        ShadowLocationManager location = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        location.setLocationEnabled(false);
        return location;
    }

    /**
     * Returns the first shown AlertDialog whose title equals the string resource, or null when
     * none matches.
     */
    private AlertDialog dialog(int title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && main.getString(title).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
        }
        return null;
    }

    /**
     * Written by the test thread and read on the HttpServer's thread, hence volatile.
     */
    private volatile String down = "";
    /**
     * Appended from the server's thread while the test thread reads it, so the list is
     * copy-on-write.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();

    /** Puts a server before the stand-in for the app: it answers the path in down with an HTTP 500 and passes the rest on. */
    private HttpServer route() throws Exception {
        // Port 0 lets the system pick a free port; the chosen one is read back below.
        HttpServer front = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        front.createContext("/", ex -> {
            // Drops the leading slash so paths compare in the form the tests use, such as
            // "card/list".
            String path = ex.getRequestURI().getPath().substring(1);
            byte[] body = ex.getRequestBody().readAllBytes(), out = new byte[0];
            // Stays 500 with no body when the path is the one set in down.
            int status = 500;
            asked.add(path);
            if (!path.equals(down)) {
                // Any other path is forwarded with the same body to AppHost.release, and its
                // status and body are relayed back.
                HttpURLConnection conn = (HttpURLConnection) new URL(AppHost.release.baseUrl() + path).openConnection();
                conn.setDoOutput(true);
                conn.getOutputStream().write(body);
                status = conn.getResponseCode();
                out = conn.getInputStream().readAllBytes();
            }
            // A length of -1 tells HttpServer that no body follows.
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        front.start();
        // baseUrl is a private field, so reflection points the ApiClient singleton at the front;
        // every later ApiClient request then passes through it.
        Field base = ApiClient.class.getDeclaredField("baseUrl");
        base.setAccessible(true);
        base.set(ApiClient.getInstance(), "http://localhost:" + front.getAddress().getPort() + "/");
        return front;
    }

    @Test
    public void failedAnswersEndThePullWithoutAskingOnAndDestroyEndsTheRescans() throws Exception {
        start(new Intent());
        HttpServer front = route();
        try {
            down = "city/location_weather";
            pull();
            AppHost.idleUntilAnswered();
            assertTrue(asked.contains(down));
            assertEquals(1, Collections.frequency(asked, "card/list"));  // not asked again on the weather's error
            down = "card/list";
            pull();  // the header closes though no list came
        } finally {
            // The finally block stops the front even when an assertion fails; 0 means no grace
            // delay.
            front.stop(0);
        }
        controller.pause().stop().destroy();
        assertFalse(main.handler.hasCallbacks(main.periodicRefresh));
    }

    @Test
    public void firstStartShowsTheHintThenAPullLoadsTheCardsWhichOpenTheirScreens() throws Exception {
        start(new Intent());
        assertEquals(View.VISIBLE, main.footerHint.getVisibility());
        assertEquals(View.VISIBLE, main.buyText.getVisibility());
        // The server names city 110000 "Beijing", as the row check below expects.
        call(phone(), "city/add", "city_id", "110000");
        // Adding the phone id makes the Snow id differ for each phone.
        pairSnow("snowJ1" + phone());
        // The Goose is added by its MAC, which later comes back as goose_id.
        call(phone(), "goose/query", "mac", "C0FFEE000001");
        pull();
        assertEquals(3, main.listAdapter.getCount());
        assertEquals(View.GONE, main.footerHint.getVisibility());
        assertEquals("Beijing", text(row(0), R.id.device_item_name));
        assertEquals("Snow", text(row(1), R.id.device_item_name));
        assertEquals("Goose", text(row(2), R.id.device_item_name));

        Intent city = clicked(row(0));
        assertEquals(CityDetailActivity.class.getName(), city.getComponent().getClassName());
        assertEquals("110000", city.getStringExtra("city_id"));
        Intent snow = clicked(row(1));
        assertEquals(SnowDetailActivity.class.getName(), snow.getComponent().getClassName());
        assertEquals("snowJ1" + phone(), snow.getStringExtra("snow_id"));
        Intent goose = clicked(row(2));
        assertEquals(GooseDetailActivity.class.getName(), goose.getComponent().getClassName());
        assertEquals("C0FFEE000001", goose.getStringExtra("goose_id"));
    }

    @Test
    public void whenTheLastCardGoesTheHintAndBuyLinkShowAgainWithoutLoginWhenLoggedIn() throws Exception {
        User.getInstance(RuntimeEnvironment.getApplication()).setUser("user-j1", "Ann");
        start(new Intent());
        call(phone(), "city/add", "city_id", "110000");
        pull();
        assertEquals(View.GONE, main.buyText.getVisibility());
        // Sent directly because device/delete needs three keys, more than call() takes.
        AppHost.release.call("device/delete", new JSONObject().put("phone_id", phone()).put("pair_type", "city").put("pair_id", "110000"));
        pull();
        controller.pause().resume();  // back from the deleted card's screen
        assertEquals(View.VISIBLE, main.footerHint.getVisibility());
        assertEquals(View.VISIBLE, main.buyText.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.maintop_login).getVisibility());
    }

    @Test
    public void aCardOfAModelTheAppDoesNotKnowIsSkippedAndTheCardsAfterItStay() throws Exception {
        start(new Intent());
        call(phone(), "city/add", "city_id", "110000");
        // cards(phone).get(0) is the city card the server holds for this phone after city/add.
        JSONArray cards = new JSONArray().put(new JSONObject().put("model", "lamp").put("id", "L1")).put(AppHost.release.cards(phone()).get(0));
        DeviceManager.getInstance().onGetDevice(new JSONObject().put("data", cards));  // a newer kind of device first
        controller.pause().resume();  // the list is read back from what was stored
        assertEquals(1, main.listAdapter.getCount());
        assertEquals("Beijing", text(row(0), R.id.device_item_name));
    }

    @Test
    public void theAddButtonsDialogOpensTheThreeAddScreens() throws Exception {
        start(new Intent());
        Class<?>[] screens = {AddCityActivity.class, SnowConnectActivity.class, GooseConnectActivity.class};
        int[] choices = {R.id.add_device_city, R.id.add_device_snow, R.id.add_device_goose};
        for (int i = 0; i < 3; i++) {
            main.findViewById(R.id.footer_add_btn).performClick();
            Dialog add = ShadowDialog.getLatestDialog();
            assertEquals(screens[i].getName(), clicked(add.findViewById(choices[i])).getComponent().getClassName());
            assertFalse(add.isShowing());
        }
    }

    @Test
    public void withLocationOffThePlaceholderAsksAndAGrantPutsTheNearestCityFirst() throws Exception {
        ShadowLocationManager location = locationOff();
        start(new Intent());
        call(phone(), "city/add", "city_id", "110000");
        pull();
        assertEquals(main.getString(R.string.ui_hope_location), text(row(0), R.id.device_item_name));
        row(0).performClick();
        assertEquals(0x0FF00100, shadowOf(main).getLastRequestedPermission().requestCode);

        location.setLocationEnabled(true);
        // These coordinates, given as a network fix, make the server's nearest city Shanghai, as
        // the assertions expect.
        Location shanghai = new Location(LocationManager.NETWORK_PROVIDER);
        shanghai.setLatitude(31.1);
        shanghai.setLongitude(121.6);
        location.simulateLocation(shanghai);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // 0 is PackageManager.PERMISSION_GRANTED for both permissions.
        main.onRequestPermissionsResult(0x0FF00100, LOCATION, new int[]{0, 0});
        // Waits for both the second card and the located marker on row 0, because the located city
        // arrives after the grant.
        AppHost.idleUntil(() -> main.listAdapter.getCount() == 2 && row(0).findViewById(R.id.device_item_located).getVisibility() == View.VISIBLE, 10000);
        assertEquals("Shanghai", text(row(0), R.id.device_item_name));
        assertEquals("Beijing", text(row(1), R.id.device_item_name));
    }

    @Test
    public void aRefusalIsRememberedAndWithoutAFixLocalWeatherTurnsOff() throws Exception {
        ShadowLocationManager location = locationOff();
        start(new Intent());
        AppHost.idleUntil(() -> main.listAdapter.getCount() == 1, 10000);
        main.onRequestPermissionsResult(0x0FF00100, LOCATION, new int[]{-1, -1});
        AppHost.idleUntil(() -> main.listAdapter.getCount() == 0, 10000);
        assertTrue(PhoneManager.getInstance(main).hasRequestedLocation());

        // Granted with location on but no fix: after the wait the app goes on without local weather.
        location.setLocationEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        main.onRequestPermissionsResult(0x0FF00100, LOCATION, new int[]{0, 0});
        assertTrue(PhoneManager.getInstance(main).isShowLocalWeather());
        // Advances the main looper's clock 31 s so the delayed wait for a fix can run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        AppHost.idleUntil(() -> !PhoneManager.getInstance(main).isShowLocalWeather(), 10000);
        assertEquals(0, main.listAdapter.getCount());
    }

    /** Publishes the reading until the main list's card shows it: the subscription is made off the main thread. */
    private void live(SnowDevice device, int pm25) throws Exception {
        AppHost.idleUntil(() -> {
            try {
                device.publishReading(pm25, 0.7, 800, 2300, 4000);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return text(row(0), R.id.device_item_value).equals(String.valueOf(pm25));
        }, 10000);
    }

    @Test
    public void snowValuesComeLiveOverMqttOnceListedAndByHeartbeatOnResume() throws Exception {
        start(new Intent());
        String id = "snowJ6" + phone();
        SnowDevice device = pairSnow(id);
        pull();  // the Snow first comes with this answer
        assertEquals(main.getString(R.string.ui_no_value), text(row(0), R.id.device_item_value));
        live(device, 55);

        main.mqttService.setListener(null);  // as the Snow settings screen sets its own
        controller.pause();
        device.publishReading(41, 0.5, 700, 2200, 5000);
        controller.resume();
        AppHost.idleUntil(() -> text(row(0), R.id.device_item_value).equals("41"), 10000);
        live(device, 62);  // the main list listens again
        device.publishStatus(80, -60);
        Snow snow = DeviceManager.getInstance().getSnowById(id);
        // Waits for battery to leave 0, the value it has before the status message arrives.
        AppHost.idleUntil(() -> snow.battery != 0, 10000);
        assertEquals(80, snow.battery);
        assertEquals(-60, snow.status);
    }

    @Test
    public void aShareLinkIsAcceptedWhenLoggedInElseTheLoginPromptShows() throws Exception {
        start(new Intent());
        String master = AppHost.release.call("phone/register", new JSONObject()).getJSONObject("data").getString("phoneid");
        String[] urls = new String[2];
        for (int i = 0; i < 2; i++) {
            String device = "snowJ8" + i + phone();
            AppHost.release.call("snow/register", new JSONObject().put("device_id", device).put("pair_code", device).put("version", "2.0.0"));
            String pair = call(master, "snow/pair", "pair_code", device).getJSONObject("data").getString("pair_id");
            urls[i] = call(master, "share/url", "pair_id", pair).getJSONObject("data").getString("url");
        }
        assertTrue(urls[0].contains("&name="));
        // Cuts the second URL at "&name=", dropping that parameter and everything after it, to
        // check a link without a name is accepted too.
        urls[1] = urls[1].substring(0, urls[1].indexOf("&name="));

        start(new Intent(Intent.ACTION_VIEW, Uri.parse(urls[0])));
        AlertDialog prompt = dialog(R.string.accept_need_login);
        assertEquals(LoginActivity.class.getName(), clicked(prompt.getButton(DialogInterface.BUTTON_POSITIVE)).getComponent().getClassName());

        User.getInstance(main).setUser("user-j8", "Ann");
        AppHost.start();  // a new start of the app: the login is remembered
        for (int i = 0; i < 2; i++) {
            // Copied into an effectively final local so the lambda can capture it.
            int cards = i + 1;
            start(new Intent(Intent.ACTION_VIEW, Uri.parse(urls[i])));
            AppHost.idleUntil(() -> main.listAdapter.getCount() == cards, 10000);
        }
        // Card 1 is the Snow from the shortened link, so that link was accepted.
        assertEquals("snowJ81" + phone(), ((Snow) main.listAdapter.getItem(1)).getId());
    }

    @Test
    public void theUpdateCheckOffersANewerVersionOnly() throws Exception {
        AppHost.release.setLatestApp("release", "1.0.0", 10);
        try {
            start(new Intent());
            pull();  // answered after the update check, which was sent first
        } finally {
            // The finally block restores the 1.1.0 entry even if start() fails.
            AppHost.release.setLatestApp("release", "1.1.0", 11);
        }
        // By now the update check has been answered, so an offer would already be showing.
        assertNull(dialog(R.string.find_new_version_title));
        start(new Intent());
        AppHost.idleUntil(() -> dialog(R.string.find_new_version_title) != null, 10000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.title_update_icon).getVisibility());
        Intent update = clicked(dialog(R.string.find_new_version_title).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(SettingActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra("update", false));
        assertTrue(update.getStringExtra("url").endsWith("app-release-1.1.0.apk"));
    }

    @Test
    public void theTitleFollowsTheScrollAndTheTopButtonsOpenTheirScreens() throws Exception {
        start(new Intent());
        for (String city : new String[]{"110000", "310000", "440100", "440300"}) call(phone(), "city/add", "city_id", city);
        pull();
        View title = main.findViewById(R.id.maintop_title_text), login = main.findViewById(R.id.maintop_login);
        assertEquals(View.GONE, title.getVisibility());
        assertEquals(View.VISIBLE, login.getVisibility());
        main.listView.setSelection(3);
        // Called for its idle, so the scroll is laid out before the checks.
        row(3);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(View.GONE, login.getVisibility());
        assertEquals(1f, main.titleShadow.getAlpha(), 0);
        assertEquals(LoginActivity.class.getName(), clicked(login).getComponent().getClassName());
        assertEquals(SettingActivity.class.getName(), clicked(main.findViewById(R.id.maintop_setting)).getComponent().getClassName());
    }
}
