/*
 * Drives the settings screens end to end under Robolectric, starting from a running MainActivity
 * and following each started intent into the next screen with next(). startMain fills main and
 * waits for a phone id, and openSettings then fills settings from the main screen's settings
 * button, so every test calls one of them before anything else. Test data goes in through
 * ApiClient calls wrapped by await, and refetch makes the main screen reload its cards. Assertions
 * read the views, the "settings" preferences, the User store and what the AppHost servers
 * recorded.
 */
package com.brarilor.app.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.MainActivity;
import com.brarilor.app.air.activity.detail.SnowDetailActivity;
import com.brarilor.app.air.device.Card;
import com.brarilor.app.air.device.Snow;
import com.brarilor.app.air.manager.DeviceManager;
import com.brarilor.app.air.manager.PhoneManager;
import com.brarilor.app.air.manager.User;
import com.brarilor.app.air.view.DetailValueView;
import com.brarilor.app.air.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import standin.AppHost;
import standin.snow.SnowDevice;
import unnamed.ApiClient;

/** J19–J21, each from the main screen's settings button (NotiActivity, which nothing starts, directly). */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Controller rather than activity, so tests can pause and resume the main screen to make it
     * redraw its list.
     */
    private ActivityController<MainActivity> main;
    private SettingActivity settings;

    private void startMain() throws Exception {
        AppHost.start();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Polls for up to 10000 ms; the feedback, environment and update tests match server
        // records by this phone id, so nothing may run before it exists.
        AppHost.idleUntil(() -> PhoneManager.getInstance(main.get()).hasPhoneId(), 10000);
    }

    private void openSettings() throws Exception {
        startMain();
        main.get().findViewById(R.id.maintop_setting).performClick();
        // The settings button only starts an intent, which next turns into a live SettingActivity.
        settings = next(main.get(), SettingActivity.class);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each started screen is
        // taken once; when nothing was started it returns null and getComponent throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the caller's own intent so its extras arrive, and setup runs the screen
        // through resume so its views can be clicked at once.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void await(Consumer<ApiClient.ResponseCallback> request) throws InterruptedException {
        // One-element array because the inner class can only capture effectively final locals;
        // only onSuccess sets it, so a request that doesn't succeed leaves the wait running to its
        // 5000 ms limit.
        boolean[] done = {false};
        request.accept(new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                done[0] = true;
            }
        });
        AppHost.idleUntil(() -> done[0], 5000);
    }

    /** Tells the main screen to reload its cards from the server, as the add screens do, and waits for it. */
    private void refetch() throws InterruptedException {
        List<Card> before = DeviceManager.getInstance().getDeviceList();
        main.get().sendBroadcast(new Intent("AddCity"));
        // Done is judged by identity, not contents: DeviceManager must hand out a new list object,
        // so a reload that returns the same cards still counts as finished.
        AppHost.idleUntil(() -> DeviceManager.getInstance().getDeviceList() != before, 5000);
    }

    /** A Snow stand-in paired to this phone, with one reading (23.5 °C, TVOC 0.5 mg/m³). */
    private SnowDevice pairSnow() throws Exception {
        // Random six-character pair code and eight-character id give each call a fresh device that
        // no earlier test paired.
        String code = UUID.randomUUID().toString().substring(0, 6);
        SnowDevice snow = new SnowDevice(UUID.randomUUID().toString().substring(0, 8), code, "1.0.0");
        // Connects the device to the tcp address and to AppHost.release's base URL before it
        // publishes, so the reading reaches that server.
        snow.start("tcp://localhost:1883", AppHost.release.baseUrl());
        snow.publishReading(35, 0.5, 600, 2350, 4500);
        // Pairing by the same code is awaited, so the device belongs to this phone before the
        // method returns.
        await(cb -> ApiClient.getInstance().checkPairCode(code, cb));
        return snow;
    }

    private String mainList() {
        ListView list = main.get().findViewById(R.id.main_list_view);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only Card items are named; other adapter items are skipped, and trim drops the last
            // space, so two cards give "Beijing Shanghai" and none give "".
            if (list.getAdapter().getItem(i) instanceof Card) names.append(((Card) list.getAdapter().getItem(i)).name).append(' ');
        }
        return names.toString().trim();
    }

    private static String texts(View view) {
        // A TextView, or any subclass, ends the walk with its text and a "|" separator.
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder b = new StringBuilder();
        // Depth-first over children; for a plain View the loop condition fails at once and it
        // contributes "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) b.append(texts(((ViewGroup) view).getChildAt(i)));
        return b.toString();
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; this is the file the unit and standard screens write, read here
        // for unit_temp, unit_tvoc and standard_country.
        return settings.getSharedPreferences("settings", 0);
    }

    /**
     * Logs in through WeChat's answer path and back out, checking the shown name, the stored User,
     * the main list and the unregister broadcast.
     */
    @Test
    public void weChatLoginShowsTheNameAndRefreshesTheMainListAndLogoutClearsIt() throws Exception {
        openSettings();
        // The city is added before login so the main list has a card to show once login has
        // refreshed it.
        await(cb -> ApiClient.getInstance().addCity("110000", null, cb));
        settings.findViewById(R.id.set_login_layout).performClick();
        LoginActivity login = next(settings, LoginActivity.class);
        // The auth request went out through the API LoginActivity keeps (the SDK refuses it here: no WeChat).
        assertNotNull(PhoneManager.getInstance(login).getWxApi());
        // LoginActivity finishes right after sending the request, so the answer has to arrive
        // through WXEntryActivity.
        assertTrue(login.isFinishing());
        // WeChat's answer, sent the way WeChat sends it: the SDK's message channel to wxapi.WXEntryActivity.
        SendAuth.Resp resp = new SendAuth.Resp();
        // AppHost.release issues the code for "Mei", the name the screen must show after the code
        // is exchanged.
        resp.code = AppHost.release.issueWechatCode("Mei");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = settings.getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = new Bundle();
        // toBundle writes the response fields into the bundle the SDK channel carries.
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // send returns true once it has started an activity; Robolectric only records that start,
        // so the test takes the intent and runs WXEntryActivity with it by hand.
        assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), args));
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        TextView name = settings.findViewById(R.id.user_name);
        // The name is filled in after setup returns, so the test polls for it instead of reading
        // it at once.
        AppHost.idleUntil(() -> name.length() > 0, 5000);
        assertEquals("Mei", name.getText().toString());
        assertEquals(settings.getString(R.string.login_already), ((TextView) settings.findViewById(R.id.set_login_tv)).getText().toString());
        assertEquals("Mei", new User(settings).getUserName());
        AppHost.idleUntil(() -> mainList().equals("Beijing"), 5000);

        settings.findViewById(R.id.set_login_layout).performClick();
        // Tapping the row while logged in opens a confirmation dialog, and its positive button
        // logs out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work the logout posted before the cleared name is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", name.getText().toString());
        assertNull(new User(settings).getUserName());
        // The unregister broadcast may be sent after the view is cleared, so it is polled for
        // among every broadcast the application recorded.
        AppHost.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "unregister".equals(i.getAction())), 5000);
    }

    /**
     * Unlocks the hidden environment row by quick taps on the version, then switches to Debug and
     * checks the phone was registered anew.
     */
    @Test
    public void fiveQuickTapsOnTheVersionShowTheEnvironmentSwitchWhichRegistersWithTheOtherServer() throws Exception {
        openSettings();
        View version = settings.findViewById(R.id.app_version_1), envRow = settings.findViewById(R.id.set_env_layout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // a phone is up for more than a second
        // Five taps 300 ms apart span 1200 ms from first to fifth and must leave the row hidden;
        // the same five taps with no time passing must show it.
        for (int i = 0; i < 5; i++) {
            version.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        assertEquals(View.GONE, envRow.getVisibility());
        for (int i = 0; i < 5; i++) version.performClick();
        assertEquals(View.VISIBLE, envRow.getVisibility());
        // The unlock is stored in PhoneManager as isShowEnv, not only in the row's visibility.
        assertTrue(PhoneManager.getInstance(settings).isShowEnv());
        TextView envNow = settings.findViewById(R.id.env_now_tv);
        assertEquals("Release", envNow.getText().toString());

        envRow.performClick();
        EnvSwitchActivity env = next(settings, EnvSwitchActivity.class);
        env.findViewById(R.id.debug_env_layout).performClick();
        String before = PhoneManager.getInstance(env).getPhoneId();
        ViewGroup top = env.findViewById(R.id.top);
        ArrayList<View> confirm = new ArrayList<>();
        // findViewsWithText matches every view under R.id.top whose text contains the confirm
        // string; the first match is tapped.
        top.findViewsWithText(confirm, env.getString(R.string.confirm), View.FIND_VIEWS_WITH_TEXT);
        confirm.get(0).performClick();
        AppHost.idleUntil(env::isFinishing, 5000);
        String phone = PhoneManager.getInstance(env).getPhoneId();
        // The switch must yield a new phone id that the debug server has a card list for and the
        // release server has none for.
        assertTrue(!phone.equals(before) && AppHost.debug.cards(phone) != null && AppHost.release.cards(phone) == null);
        assertTrue(!PhoneManager.getInstance(env).getIsReleaseEnv());
        // SettingActivity gets a cancelled result with no data, yet its label reads Debug, so the
        // label follows the stored environment rather than the result code.
        shadowOf(settings).receiveResult(new Intent(settings, EnvSwitchActivity.class), Activity.RESULT_CANCELED, null);
        assertEquals("Debug", envNow.getText().toString());
    }

    /**
     * Moves the second city up in the sort screen and checks that the main list follows, both on
     * redraw and after a server reload.
     */
    @Test
    public void sortedOrderShowsOnTheMainListAndOutlivesItsReloadFromTheServer() throws Exception {
        openSettings();
        await(cb -> ApiClient.getInstance().addCity("110000", null, cb));
        await(cb -> ApiClient.getInstance().addCity("310000", null, cb));
        // Both cities go in through the API, so a reload is needed before the main list shows them
        // in the server's order.
        refetch();
        assertEquals("Beijing Shanghai", mainList());
        settings.findViewById(R.id.set_sort_layout).performClick();
        SortDeviceActivity sort = next(settings, SortDeviceActivity.class);
        ListView rows = sort.findViewById(R.id.sort_device_list);
        // Row 1 is Shanghai; its view is built straight from the adapter and its up arrow tapped,
        // moving it above Beijing.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.sort_item_up).performClick();
        // Pausing and resuming makes MainActivity redraw with no server call, which is enough to
        // pick up the new order.
        main.pause().resume();
        assertEquals("Shanghai Beijing", mainList());
        // The reload fetches the cards again; the list must still come out as Shanghai before
        // Beijing.
        refetch();
        assertEquals("Shanghai Beijing", mainList());
    }

    /**
     * Picks ℉ and ppm and checks they are stored and applied on the Snow card and on its detail
     * screen.
     */
    @Test
    public void chosenUnitsStayAndTheSnowCardAndDetailShowValuesInThem() throws Exception {
        openSettings();
        SnowDevice snow = pairSnow();
        try {
            settings.findViewById(R.id.unit_layout).performClick();
            UnitActivity units = next(settings, UnitActivity.class);
            units.findViewById(R.id.unit_temp_f).performClick();
            units.findViewById(R.id.unit_tvoc_ppm).performClick();
            // Each tap is stored at once, with no separate save step.
            assertEquals("℉ ppm", prefs().getString("unit_temp", null) + " " + prefs().getString("unit_tvoc", null));
            settings.findViewById(R.id.unit_layout).performClick();
            // The screen reopens with the stored choice checked.
            assertTrue(((RadioButton) next(settings, UnitActivity.class).findViewById(R.id.unit_temp_f)).isChecked());

            main.pause().resume();
            refetch();
            // The card can arrive before its reading, so the test waits until the first Snow has
            // data.
            AppHost.idleUntil(() -> DeviceManager.getInstance().getAllSnows().get(0).data != null, 5000);
            ListView list = main.get().findViewById(R.id.main_list_view);
            // Scans past the city cards to the first Snow item.
            int at = 0;
            while (!(list.getAdapter().getItem(at) instanceof Snow)) at++;
            View card = list.getAdapter().getView(at, null, list);
            // 23.5 °C × 9/5 + 32 = 74.3 ℉, and 0.5 mg/m³ must show as 0.11 ppm; the card's whole
            // text is the failure message.
            assertTrue(texts(card), texts(card).contains("0.11 ppm") && texts(card).contains("74.3 ℉"));
            card.performClick();
            SnowDetailActivity detail = next(main.get(), SnowDetailActivity.class);
            DetailValueView temp = detail.findViewById(R.id.temp_detail_layout), tvoc = detail.findViewById(R.id.tvoc_detail_layout);
            assertEquals("74.3 ℉ 0.11 ppm", temp.numText.getText() + " " + temp.unitText.getText() + " " + tvoc.numText.getText() + " " + tvoc.unitText.getText());
        } finally {
            // Stopped in finally so the device ends even when an assertion fails.
            snow.stop();
        }
    }

    @Test
    public void airStandardChoiceIsStored() throws Exception {
        openSettings();
        settings.findViewById(R.id.standard_layout).performClick();
        AirStandardActivity standard = next(settings, AirStandardActivity.class);
        standard.findViewById(R.id.us_standard_layout).performClick();
        // The choice is saved on the tap itself, and the screen reports RESULT_OK to its caller.
        assertEquals("us", prefs().getString("standard_country", null));
        assertEquals(Activity.RESULT_OK, shadowOf(standard).getResultCode());
        settings.findViewById(R.id.standard_layout).performClick();
        // Reopening marks the US choice by showing its image.
        assertEquals(View.VISIBLE, next(settings, AirStandardActivity.class).findViewById(R.id.us_standard_img).getVisibility());
    }

    /**
     * Checks that empty feedback is refused with a toast, and that text is sent to the server with
     * this phone's id and then thanked.
     */
    @Test
    public void feedbackIsSentAndThankedButEmptyTextIsRefused() throws Exception {
        openSettings();
        settings.findViewById(R.id.question).performClick();
        QAActivity qa = next(settings, QAActivity.class);
        String phone = PhoneManager.getInstance(qa).getPhoneId();
        qa.findViewById(R.id.nextBtn).performClick();
        // An empty text field never reaches the server; only the toast appears.
        assertEquals(qa.getString(R.string.text_cannot_null), ShadowToast.getTextOfLatestToast());
        ((EditText) qa.findViewById(R.id.content_et)).setText("The TVOC value jumps");
        qa.findViewById(R.id.nextBtn).performClick();
        AppHost.idleUntil(() -> qa.findViewById(R.id.qa_layout2).getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.GONE, qa.findViewById(R.id.qa_layout1).getVisibility());
        List<JSONObject> sent = AppHost.release.feedback();
        // The server holds feedback from every phone, so only this phone's entries are kept.
        sent.removeIf(f -> !phone.equals(f.optString("phone_id")));
        assertEquals(1, sent.size());
        // The screen sends type "2" along with the typed content.
        assertEquals("2 The TVOC value jumps", sent.get(0).getString("type") + " " + sent.get(0).getString("content"));
        qa.findViewById(R.id.submit_success_btn).performClick();
        // The thank-you page's button closes the screen.
        assertTrue(qa.isFinishing());
    }

    /**
     * Checks the update row against the installed versionCode: equal to the server build gives a
     * toast, lower gives a dialog, a download and an install intent.
     */
    @Test
    public void updateRowSaysNewestOrDownloadsTheNewerAppAndStartsItsInstall() throws Exception {
        openSettings();
        // Waits until the settings screen shows its update icon.
        AppHost.idleUntil(() -> settings.findViewById(R.id.app_update_icon).getVisibility() == View.VISIBLE, 5000);
        // Installed at the server's latest build: nothing newer.
        shadowOf(settings.getPackageManager()).getInternalMutablePackageInfo(settings.getPackageName()).versionCode = 11;
        // Remembered so a dialog opened by the settings screen can be told apart from it.
        AlertDialog mainDialog = ShadowAlertDialog.getLatestAlertDialog(); // the main screen's own update check
        settings.findViewById(R.id.app_update).performClick();
        AppHost.idleUntil(() -> settings.getString(R.string.newest_version).equals(ShadowToast.getTextOfLatestToast()), 5000);
        // At the newest build only the toast appears; the latest dialog is still the main
        // screen's.
        assertEquals(mainDialog, ShadowAlertDialog.getLatestAlertDialog());

        // 10 is below the server's 11, so the server build counts as newer.
        shadowOf(settings.getPackageManager()).getInternalMutablePackageInfo(settings.getPackageName()).versionCode = 10;
        List<String> progress = new ArrayList<>();
        TextView progressText = settings.findViewById(R.id.app_update_progress_tv);
        settings.findViewById(R.id.app_update).performClick();
        AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != mainDialog, 5000);
        // The positive button of the new dialog starts the download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Records every progress text, so the test can check that 100% was reached.
        progressText.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void afterTextChanged(android.text.Editable s) {
                progress.add(s.toString());
            }
        });
        // The install screen is started only after the download, hence the longer 10000 ms wait.
        AppHost.idleUntil(() -> shadowOf(settings).peekNextStartedActivity() != null, 10000);
        Intent install = shadowOf(settings).getNextStartedActivity();
        // The APK is handed over through a content URI from the app's file provider under
        // apk/brarilor.apk.
        assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive content://com.brarilor.app.air.fileprovider/apk/brarilor.apk",
                install.getAction() + " " + install.getType() + " " + install.getData());
        assertTrue(progress.toString(), progress.contains("100%"));
        // The downloaded file lies under the app's external files directory and is not empty.
        assertTrue(new File(settings.getExternalFilesDir(""), "apk/brarilor.apk").length() > 0);
    }

    /**
     * NotiActivity is built directly and must list one city and one Snow, with the Snow's switch
     * on.
     */
    @Test
    public void notiListsTheCitiesAndSnowsWithSwitches() throws Exception {
        // startMain only, since NotiActivity is not reached through the settings screen.
        startMain();
        await(cb -> ApiClient.getInstance().addCity("110000", null, cb));
        SnowDevice snow = pairSnow();
        // The device is stopped once paired; the pairing keeps it in the reloaded card list.
        snow.stop();
        refetch();
        NotiActivity noti = Robolectric.buildActivity(NotiActivity.class).setup().get();
        ListView cities = noti.findViewById(R.id.noti_city_listview), snows = noti.findViewById(R.id.noti_device_listview);
        assertEquals(1, cities.getAdapter().getCount());
        assertEquals(1, snows.getAdapter().getCount());
        View row = snows.getAdapter().getView(0, null, snows);
        assertEquals("Beijing", ((TextView) cities.getAdapter().getView(0, null, cities).findViewById(R.id.noti_item_name)).getText().toString());
        assertEquals(noti.getString(R.string.snow), ((TextView) row.findViewById(R.id.noti_item_name)).getText().toString());
        assertTrue(((Switch) row.findViewById(R.id.noti_item_switch)).isChecked());
    }
}
