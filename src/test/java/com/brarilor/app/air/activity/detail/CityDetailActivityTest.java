/*
 * Tests CityDetailActivity opened from a city card, and the chart, bar and advice views it uses.
 * openFromCard adds Beijing through ApiClient and broadcasts "AddCity" so the main list reloads.
 * It then taps Beijing's row, checks the city_id extra and waits until the detail screen holds all
 * four forecast and AQI lists. The screen tests compare the drawn values with the server's
 * weather, open the value and standard screens, and follow the share and return buttons. The last
 * tests build the views directly to check empty, repeated and equal-value input, plus an unknown
 * city id.
 */
package com.brarilor.app.air.activity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.MainActivity;
import com.brarilor.app.air.activity.ShareCityImageActivity;
import com.brarilor.app.air.activity.setting.AirStandardActivity;
import com.brarilor.app.air.device.City;
import com.brarilor.app.air.manager.PhoneManager;
import com.brarilor.app.air.view.AdviceView;
import com.brarilor.app.air.view.CityChartItemView;
import com.brarilor.app.air.view.DetailBarView;

import java.util.ArrayList;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppHost;
import unnamed.ApiClient;
import unnamed.ChartUtils;

@RunWith(RobolectricTestRunner.class)
public class CityDetailActivityTest {
    /**
     * This id is passed to addCity and is expected both as the card's id and as the city_id extra.
     */
    private static final String BEIJING = "110000";
    private MainActivity main;

    /** Beijing added through the app's client, its card tapped on the main screen, the detail screen loaded. */
    private CityDetailActivity openFromCard() throws Exception {
        AppHost.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idleUntil(() -> PhoneManager.getInstance(main).hasPhoneId(), 10000);
        ApiClient.getInstance().addCity(BEIJING, null, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // The broadcast makes the main screen reload its list, as it does after the add
                // screen.
                main.sendBroadcast(new Intent("AddCity"));
            }
        });
        ListView list = main.findViewById(R.id.main_list_view);
        // A one-element array lets the polling lambda record the row it found. -1 means not found
        // yet.
        int[] position = {-1};
        AppHost.idleUntil(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object card = list.getAdapter().getItem(i);
                // The whole list is scanned on each poll, and the last matching index is kept.
                if (card instanceof City && ((City) card).getId().equals(BEIJING)) position[0] = i;
            }
            return position[0] >= 0;
        }, 10000);
        // The click goes to a row view freshly built by getView rather than to a laid-out child.
        list.getAdapter().getView(position[0], null, list).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BEIJING, intent.getStringExtra("city_id"));
        CityDetailActivity detail = Robolectric.buildActivity(CityDetailActivity.class, intent).setup().get();
        // These sizes, 24, 15, 24 and 7, are taken as the sign that all four loads have arrived.
        AppHost.idleUntil(() -> detail.hourlyForecasts.size() == 24 && detail.dailyForecasts.size() == 15
                && detail.hourlyAqis.size() == 24 && detail.dailyAqis.size() == 7, 10000);
        return detail;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void cardOpensTheCityWithTheServersValuesAndEveryTabDrawsItsData() throws Exception {
        // This is the next hour at the start of the run, taken before the screen loads. At 23 h,
        // (23 + 1) % 24 gives "00:00".
        String hourBefore = String.format(Locale.US, "%02d:00", (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) % 24);
        CityDetailActivity detail = openFromCard();
        JSONObject weather = null;
        JSONArray cards = AppHost.release.cards(PhoneManager.getInstance(main).getPhoneId());
        // The Beijing card's weather object on the server is the reference for every value below.
        for (int i = 0; i < cards.length(); i++) {
            if (cards.getJSONObject(i).getString("id").equals(BEIJING)) weather = cards.getJSONObject(i).getJSONObject("weather");
        }
        assertEquals("Beijing", text(detail.titleText));
        assertEquals(String.valueOf(weather.getInt("aqi")), text(detail.aqiView.numText));
        // Temperature and humidity are rounded, so 21.6 would be expected as "22°".
        assertEquals(Math.round(weather.getDouble("temperature")) + "°", text(detail.tempText));
        assertEquals(Math.round(weather.getDouble("humidity")) + "%", text(detail.humidityText));
        assertEquals(String.valueOf(weather.getInt("ultraviolet")), text(detail.ultravioletNumText));
        assertEquals(ChartUtils.getLevelText(weather.getInt("pollen"), "pollen"), text(detail.pollenValueText));
        assertEquals(String.valueOf(weather.getInt("pm25")), text(detail.pm25Detail.numText));
        assertEquals(String.valueOf(weather.getInt("pm10")), text(detail.pm10Detail.numText));
        assertEquals(String.valueOf(weather.getInt("o3")), text(detail.o3Detail.numText));
        // co is compared as a double, so 0.8 must show as "0.8". The other values are compared as
        // whole numbers.
        assertEquals(String.valueOf(weather.getDouble("co")), text(detail.coDetail.numText));
        assertEquals(String.valueOf(weather.getInt("no2")), text(detail.no2Detail.numText));
        assertEquals(String.valueOf(weather.getInt("so2")), text(detail.so2Detail.numText));
        // the advice is filled before it is drawn
        assertEquals(View.VISIBLE, detail.adviceLayout.getVisibility());
        assertTrue(detail.adviceLayout.adviceText1.getText().length() > 0);

        // 24 hours of forecast rows, from the next hour on
        ViewGroup rows = detail.forecastChart.findViewById(R.id.city_chart_layout);
        assertEquals("Weather forecast", text(detail.forecastChart.findViewById(R.id.city_chart_name_tv)));
        assertEquals(24, rows.getChildCount());
        Calendar next = Calendar.getInstance();
        next.add(Calendar.HOUR_OF_DAY, 1);
        String firstRow = text(rows.getChildAt(0).findViewById(R.id.weather_time_tv));
        // a run that crosses the hour may show the hour after the one it started in
        assertTrue(firstRow, firstRow.equals(hourBefore)
                || firstRow.equals(String.format(Locale.US, "%02d:00", next.get(Calendar.HOUR_OF_DAY))));
        // 24-hour AQI bars (the first 12 hours)
        assertEquals(View.VISIBLE, detail.aqiChart.dailyChart.getVisibility());
        // The 24-hour AQI bars hold 12 entries, even though 24 hourly AQIs were loaded.
        assertEquals(12, detail.aqiChart.dailyChart.getData().getDataSets().get(0).getEntryCount());

        // The second forecast tab replaces the 24 hourly rows with the 15 daily ones.
        detail.forecastGroupButton.getChildAt(1).performClick();
        assertEquals(15, rows.getChildCount());
        assertEquals(View.VISIBLE, detail.forecastChart.forecastChart.getVisibility());
        detail.aqiGroupButton.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, detail.aqiChart.hourlyChart.getVisibility());
        // The second AQI tab's chart holds 14 entries, written as 7 * 2 against the 7 daily AQIs
        // loaded.
        assertEquals(7 * 2, detail.aqiChart.hourlyChart.getData().getEntryCount());

        // Share opens ShareCityImageActivity for the same city_id.
        detail.shareLayout.performClick();
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(ShareCityImageActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(BEIJING, share.getStringExtra("city_id"));
        detail.returnLayout.performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void eachTileOpensValueDetailShowingItsValue() throws Exception {
        CityDetailActivity detail = openFromCard();
        City.Weather w = detail.city.weather;
        View[] tiles = {detail.pm25Detail, detail.pm10Detail, detail.o3Detail, detail.coDetail, detail.no2Detail,
                detail.so2Detail, detail.pollenLayout, detail.ultravioletLayout};
        // Each value is read from the screen's own detail.city.weather and compared through
        // String.valueOf, so an int 20 must show as "20".
        Object[] values = {w.pm25, w.pm10, w.o3, w.co, w.no2, w.so2, w.pollen, w.ultraviolet};
        String[] types = {"pm25", "pm10", "o3", "co", "no2", "so2", "pollen", "ultraviolet"};
        for (int i = 0; i < tiles.length; i++) {
            tiles[i].performClick();
            Intent intent = shadowOf(detail).getNextStartedActivity();
            assertEquals(types[i], intent.getStringExtra("type"));
            ValueDetailActivity value = Robolectric.buildActivity(ValueDetailActivity.class, intent).setup().get();
            assertEquals(String.valueOf(values[i]), text(value.valueText));
        }
    }

    @Test
    public void standardChosenIsStoredAndRelabelsTheLevelsOnReturn() throws Exception {
        CityDetailActivity detail = openFromCard();
        detail.city.weather.pm25 = 20;  // CN: excellent (up to 35), US: moderate (9.1 to 35.4)
        PhoneManager.getInstance(main).setStandard("cn");
        // Calling onActivityResult directly with this request code and RESULT_OK makes the screen
        // relabel from the "cn" standard just stored.
        detail.onActivityResult(0x000FF003, android.app.Activity.RESULT_OK, null);
        assertEquals("China standard", text(detail.standardText));
        assertEquals("Excellent", text(detail.pm25Detail.valueText));
        detail.standardText.performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        AirStandardActivity standard = Robolectric.buildActivity(AirStandardActivity.class, intent).setup().get();
        // Each tap stores the standard at once. The final us tap leaves "us" stored when the
        // screen finishes.
        standard.findViewById(R.id.us_standard_layout).performClick();
        assertEquals("us", PhoneManager.getInstance(main).getStandard());
        standard.findViewById(R.id.cn_standard_layout).performClick();
        assertEquals("cn", PhoneManager.getInstance(main).getStandard());
        standard.findViewById(R.id.us_standard_layout).performClick();
        standard.finish();
        // Only the standard screen's result code is passed back, with no data intent.
        shadowOf(detail).receiveResult(intent, shadowOf(standard).getResultCode(), null);
        assertEquals("US standard", text(detail.standardText));
        assertEquals("Moderate", text(detail.pm25Detail.valueText));
        // Puts back the "cn" standard that the test set at its start.
        PhoneManager.getInstance(main).setStandard("cn");
    }

    @Test
    public void fifteenDayTabTappedBeforeTheDaysArriveShowsNoRows() {
        CityChartItemView chart = new CityChartItemView(RuntimeEnvironment.getApplication());
        // An empty day list must draw no rows and must not fail.
        chart.showDailyForecast(RuntimeEnvironment.getApplication(), new ArrayList<>());
        assertEquals(0, ((ViewGroup) chart.findViewById(R.id.city_chart_layout)).getChildCount());
    }

    @Test
    public void chartsBarsAndAdviceShowTheValuesLastGiven() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        CityChartItemView chart = new CityChartItemView(app);
        ArrayList<City.AqiData> today = new ArrayList<>(), tomorrow = new ArrayList<>();
        for (int aqi : new int[]{40, 50, 60}) today.add(new City.AqiData(aqi, 0));
        for (int aqi : new int[]{140, 150, 160}) tomorrow.add(new City.AqiData(aqi, 0));
        chart.showDailyAqi(app, today);
        // The second call replaces the first data set, so its first entry is 140, not 40.
        chart.showDailyAqi(app, tomorrow);
        assertEquals(140, chart.dailyChart.getData().getDataSets().get(0).getEntryForIndex(0).getY(), 0);
        // one day whose day and night temperatures are equal
        ArrayList<City.ForecastData> days = new ArrayList<>();
        days.add(new City.ForecastData("CLEAR_DAY", "CLEAR_NIGHT", 20, 20, "3", "N"));
        chart.showDailyForecast(app, days);
        // With equal day and night temperatures the range is zero, yet 20 still maps to a view y
        // of 50.
        assertEquals(50, chart.forecastChart.toViewY(20));

        // the top level goes to the last bar shown
        String[][] levels = {{"co2", app.getString(R.string.co2_level_4)}, {"tvoc", app.getString(R.string.tvoc_level_5)},
                {"ultraviolet", app.getString(R.string.ultraviolet_level_5)}};
        for (String[] level : levels) {
            DetailBarView bar = new DetailBarView(app);
            // co2's top label is its level_4 string, while tvoc's and ultraviolet's are their
            // level_5 strings. Each must land on detail_bar_6.
            bar.applyLevels(level[0], 600);
            assertEquals(level[0], level[1], text(bar.findViewById(R.id.detail_bar_6)));
        }

        AdviceView advice = new AdviceView(app);
        advice.setAdvice(new ArrayList<>(java.util.Arrays.asList("mask", "window_close", "sport_indoor")), "white");
        // One advice item replacing three must leave layouts 2 and 3 hidden and show only the new
        // advice.
        advice.setAdvice(new ArrayList<>(java.util.Arrays.asList("window_open")), "white");
        assertEquals(app.getString(R.string.chart_advice_window_open), text(advice.adviceText1));
        assertEquals(View.GONE, advice.findViewById(R.id.advice_layout_2).getVisibility());
        assertEquals(View.GONE, advice.findViewById(R.id.advice_layout_3).getVisibility());
    }

    @Test
    public void cityTheListLacksClosesTheScreen() throws Exception {
        AppHost.start();
        Robolectric.buildActivity(MainActivity.class).setup();  // loads the card list, as the app does first
        // The card list is loaded first, so an id missing from it makes the screen finish during
        // setup.
        CityDetailActivity detail = Robolectric.buildActivity(CityDetailActivity.class,
                new Intent().putExtra("city_id", "no-such-city")).setup().get();
        assertTrue(detail.isFinishing());
    }
}
