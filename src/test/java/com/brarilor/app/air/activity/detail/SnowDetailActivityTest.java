/*
 * Covers the Snow detail screen and its chart views. snowOnList builds a SnowDevice, connects it
 * over MQTT, pairs it with this phone through server calls and waits until DeviceManager knows it.
 * openDetail then taps its card. Those helpers, the static device and main fields and clickText
 * are shared with SnowSettingActivityTest. The second test builds chart views directly to check a
 * negative hourly value and a daily cell given data again after being emptied.
 */
package com.brarilor.app.air.activity.detail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.MainActivity;
import com.brarilor.app.air.activity.ShareCityImageActivity;
import com.brarilor.app.air.device.DailyValue;
import com.brarilor.app.air.device.HourlyValue;
import com.brarilor.app.air.device.Snow;
import com.brarilor.app.air.manager.DeviceManager;
import com.brarilor.app.air.manager.PhoneManager;
import com.brarilor.app.air.view.ChartItemView;
import com.brarilor.app.air.view.DailyChartView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AppHost;
import standin.snow.SnowDevice;
import unnamed.ChartUtils;

@RunWith(RobolectricTestRunner.class)
public class SnowDetailActivityTest {
    /**
     * Static so that the settings test can import them. stopDevice clears device after each test
     * here.
     */
    static SnowDevice device;
    static MainActivity main;

    @After
    public void stopDevice() throws Exception {
        // The chart test never creates a device, so device may be null here.
        if (device != null) device.stop();
        device = null;
    }

    /** A Snow stand-in (maybe with a reading reported), paired by this phone as "Office" (set up on the server), on the main list. */
    static Snow snowOnList(String id, String code, boolean reading) throws Exception {
        AppHost.start();
        device = new SnowDevice(id, code, "1.0.0");
        // Connects the device to the MQTT broker on localhost port 1883, along with the server's
        // base URL.
        device.start("tcp://localhost:1883", AppHost.release.baseUrl());
        // The assertions show 12 as PM2.5, 0.12 as TVOC, 2350 as temperature in hundredths (23.5)
        // and 4500 as humidity (45.0).
        if (reading) device.publishReading(12, 0.12, 640, 2350, 4500);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pairing needs the phone id, which the main screen gets asynchronously.
        AppHost.idleUntil(() -> PhoneManager.getInstance(main).hasPhoneId(), 10000);
        JSONObject pair = new JSONObject().put("phone_id", PhoneManager.getInstance(main).getPhoneId()).put("pair_code", code);
        // The pair_id returned by snow/pair is added to the same object, which is then reused with
        // a name for device/name.
        pair.put("pair_id", AppHost.release.call("snow/pair", pair).getJSONObject("data").getString("pair_id"));
        AppHost.release.call("device/name", pair.put("name", "Office"));
        // After the broadcast, the test waits until DeviceManager returns the Snow by id.
        main.sendBroadcast(new Intent("AddCity"));
        AppHost.idleUntil(() -> DeviceManager.getInstance().getSnowById(id) != null, 10000);
        return DeviceManager.getInstance().getSnowById(id);
    }

    /** Taps the Snow's card on the main list and builds the screen it starts. */
    static SnowDetailActivity openDetail(Snow snow) {
        ListView list = main.findViewById(R.id.main_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares by identity, so the adapter must hold the same Snow object that
            // DeviceManager returned.
            if (list.getAdapter().getItem(i) == snow) list.getAdapter().getView(i, null, list).performClick();
        }
        return Robolectric.buildActivity(SnowDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String text(View chart, int id) {
        return ((TextView) chart.findViewById(id)).getText().toString();
    }

    @Test
    public void cardShowsValuesAndChartsAndOpensTheScreensBehind() throws Exception {
        SnowDetailActivity detail = openDetail(snowOnList("snow-j13", "5147", true));
        assertEquals("Office", detail.titleText.getText().toString());
        assertEquals("0.12", detail.tvocView.numText.getText().toString());
        assertEquals("23.5", detail.tempView.numText.getText().toString());
        AppHost.idleUntil(() -> detail.tvocChart.getChart().getData() != null && text(detail.tvocChart, R.id.chart_max_num_tv).length() > 0, 10000);
        // TVOC history comes in ppb and shows in mg/m³ with the level of that value
        assertEquals("0.120", text(detail.tvocChart, R.id.chart_num_tv));
        assertEquals(detail.getString(R.string.tvoc_level_1), text(detail.tvocChart, R.id.chart_value_tv));
        AppHost.idleUntil(() -> text(detail.humiChart, R.id.chart_max_num_tv).length() > 0, 10000);
        assertEquals("45.0", text(detail.humiChart, R.id.chart_max_num_tv));

        detail.pm25View.performClick();
        Intent value = shadowOf(detail).getNextStartedActivity();
        // The value extra is passed as a string, not a number.
        assertEquals("12", value.getStringExtra("value"));
        Robolectric.buildActivity(ValueDetailActivity.class, value).setup();
        detail.humiView.performClick();
        Intent feeling = shadowOf(detail).getNextStartedActivity();
        // The temperature extra stays in hundredths, 2350, as the feeling screen expects.
        assertEquals(2350f, feeling.getFloatExtra("temp", 0), 0.01);
        Robolectric.buildActivity(FeelingActivity.class, feeling).setup();
        detail.shareButton.performClick();
        assertEquals(ShareCityImageActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        detail.settingButton.performClick();
        assertEquals(SnowSettingActivity.class.getName(), shadowOf(detail).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void chartsPlaceANegativeHourAndRedrawADayGivenAgain() {
        FeelingActivity screen = Robolectric.buildActivity(FeelingActivity.class).setup().get();
        ChartItemView chart = new ChartItemView(screen);
        ArrayList<HourlyValue> hours = new ArrayList<>();
        // A reading of -1 at the current time; the header must label it with index 24 of
        // getHourLabels.
        hours.add(new HourlyValue(-1, ChartUtils.formatTime(System.currentTimeMillis()), "pm25"));
        chart.showHourlyChart(hours, "pm25");
        // the reading of this hour, shown in the header under this hour
        assertEquals(ChartUtils.getHourLabels()[24], text(chart, R.id.chart_time_tv));

        // a cell emptied and then given one day whose highest and lowest are equal
        DailyChartView day = new DailyChartView(screen);
        ArrayList<DailyValue> days = new ArrayList<>();
        days.add(new DailyValue(50, 50, System.currentTimeMillis(), "pm25"));
        // Passing null first and then the list covers a cell that is emptied and then redrawn with
        // data.
        day.setData(null, 0, "pm25");
        day.setData(days, 0, "pm25");
        ArrayList<Float> dots = new ArrayList<>();
        // A Canvas subclass records the y of every circle drawn. With equal highest and lowest
        // values, both dots land at y 80.
        day.onDraw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                dots.add(cy);
            }
        });
        assertEquals(java.util.Arrays.asList(80f, 80f), dots);
    }

    /** Clicks the text view showing that text (a top bar's action). */
    public static boolean clickText(View view, String text) {
        // contentEquals compares any CharSequence, so styled text matches too. A match whose click
        // returns false counts as not found, and the depth-first search continues with later
        // siblings.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.performClick();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }
}
